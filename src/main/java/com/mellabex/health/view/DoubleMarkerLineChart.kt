/*
 * Line chart that, for each highlight, draws two markers at the same x. One goes on the
 * highlighted point and one on the entry at the same index in the other data set. The data set
 * label decides which y goes to the systolic marker and which to the diastolic one.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.mellabex.health.R

class DoubleMarkerLineChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LineChart(context, attrs, defStyle) {

    companion object {
        const val SBP_LABEL = "systolic"
        const val DBP_LABEL = "diastolic"
    }

    private val systolicMarker = DotIndicatorMarkView(context, R.layout.view_select_systolic_marker)
    private val diastolicMarker = DotIndicatorMarkView(context, R.layout.view_select_diastolic_marker)

    override fun drawMarkers(canvas: Canvas) {
        if (mMarker == null || !isDrawMarkersEnabled || !valuesToHighlight()) return
        val max = mIndicesToHighlight.size - 1
        for (i in 0..max) {
            val highlight = mIndicesToHighlight[i]
            val set = (this.mData as LineData).getDataSetByIndex(highlight.dataSetIndex)
            val entry = this.mData.getEntryForHighlight(this.mIndicesToHighlight[i]) ?: continue
            val entryIndex = set.getEntryIndex(entry)
            // Skips entries that the x-axis animation has not revealed yet.
            if (entryIndex > set.entryCount * this.mAnimator.phaseX) continue
            val pixels = getMarkerPosition(highlight)
            // check bounds
            if (!mViewPortHandler.isInBounds(pixels[0], pixels[1])) continue
            // callbacks to update the content
            mMarker.refreshContent(entry, highlight)
            // Assumes exactly two data sets: it takes the one not highlighted, reads its entry at
            // the same index and converts it to pixels against the right axis.
            val e = (this.mData as LineData).getDataSets().get(if (highlight.dataSetIndex == 0) 1 else 0)
                .getEntryForIndex(entryIndex)
            val pixels2 = getPixelForValues(e.x, e.y, YAxis.AxisDependency.RIGHT)

            // mMarker is only refreshed here; just these two markers are drawn.
            systolicMarker.draw(canvas, pixels[0], if (set.label == SBP_LABEL) pixels[1] else pixels2.y.toFloat())
            diastolicMarker.draw(canvas, pixels[0], if (set.label == SBP_LABEL) pixels2.y.toFloat() else pixels[1])
        }
    }
}
