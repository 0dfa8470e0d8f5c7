/*
 * Replaces the library's bar drawing with pill-shaped bars: each bar, or each stack segment, is a
 * rounded rectangle whose corner radius is half its width. For each segment in turn, prepareBar
 * fills the inherited mBarRect, which is then drawn straight away. Shadows, borders and the
 * library's buffer pass are not drawn.
 */
package com.mellabex.health.view

import android.graphics.Canvas
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * 圆角柱：每根柱（堆叠时每段）画成两端为半圆的圆角矩形。
 */
class RoundRectBarChartRenderer(
    chart: BarDataProvider,
    animator: ChartAnimator,
    viewPortHandler: ViewPortHandler
) : BarChartRenderer(chart, animator, viewPortHandler) {

    override fun drawDataSet(c: Canvas, dataSet: IBarDataSet, index: Int) {
        val trans = mChart.getTransformer(dataSet.axisDependency)
        val half = mChart.barData.barWidth / 2f
        for (j in 0 until visibleCount(dataSet)) {
            val e = dataSet.getEntryForIndex(j)
            // A plain entry is treated as a stack of one segment.
            val values = e.yVals ?: floatArrayOf(e.y)
            // Positive and negative segments stack separately from zero. Values [2, -1, 3] give
            // segments 0..2, 0..-1 and 2..5.
            var pos = 0f
            var neg = 0f
            values.forEachIndexed { k, v ->
                if (v >= 0) {
                    prepareBar(e.x, pos, pos + v, half, trans)
                    pos += v
                } else {
                    prepareBar(e.x, neg, neg + v, half, trans)
                    neg += v
                }
                // A segment whose centre is outside the visible x range is not drawn, but the
                // stack sums above have already advanced.
                if (!mViewPortHandler.isInBoundsX(mBarRect.centerX())) return@forEachIndexed
                // Unstacked entries take their colour by entry index, stacked ones by segment
                // index.
                mRenderPaint.color = dataSet.getColor(if (e.yVals == null) j else k)
                val radius = mBarRect.width() / 2f
                c.drawRoundRect(mBarRect, radius, radius, mRenderPaint)
            }
        }
    }
}
