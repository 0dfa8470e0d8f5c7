/*
 * Configures and fills an MPAndroidChart LineChart that shows weight readings across one week on
 * the home screen. setHomeWeightChartStyle must run first to set the fixed look: no touch, legend
 * or description, and only the right axis in use, with its labels hidden. fillHomeWeightChartData
 * then places each reading at its weekday position from 0 to 6, fits the right axis to the
 * readings and any limit lines, and swaps in a new LineData. setWeightLineStyle styles that data
 * set's line, fill and dots, and uses a smaller hollow dot when there is only one reading.
 */
package com.mellabex.health.tools

import android.content.Context
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.entity.WeightItem
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

/*
 *  首页体重图表，使用LineChart
*/
fun setHomeWeightChartStyle(context: Context, lineChart: LineChart) {
    val color = ResKit.forAttrColor(context, R.attr.text_4)
    lineChart.setTouchEnabled(false)
    lineChart.legend.isEnabled = false
    lineChart.description.isEnabled = false
    lineChart.isDragEnabled = false
    lineChart.isScaleXEnabled = false
    lineChart.isScaleYEnabled = false

    lineChart.axisLeft.isEnabled = false
    lineChart.axisRight.isEnabled = true
    lineChart.setTouchEnabled(false)

    // X axis
    lineChart.xAxis.apply {
        granularity = 1f
        labelCount = 3
        axisLineColor = color
        axisLineWidth = 0.5f
        position = XAxis.XAxisPosition.BOTTOM
        setDrawLabels(false)
        setDrawGridLines(false)
        setDrawAxisLine(false)
    }

    // right axis
    lineChart.axisRight.apply {
        setDrawLabels(false)
        setDrawGridLines(false)
        setDrawZeroLine(false)
        setDrawAxisLine(false)
        axisLineColor = color
        axisLineWidth = 0.5f
        spaceBottom = 20f
        spaceTop = 20f
        // This floor is only a starting value, because fillHomeWeightChartData replaces
        // axisMinimum on every non-empty fill.
        axisMinimum = 20f
    }
}

fun fillHomeWeightChartData(
    date: Calendar,
    dataArray: List<WeightItem>,
    context: Context,
    lineChart: LineChart
) {
    // With no readings the old data is dropped, so the chart shows its no-data state instead of
    // the previous week.
    if (dataArray.isEmpty()) {
        lineChart.data = null
        lineChart.notifyDataSetChanged() // let the chart know it's data has changed
        lineChart.invalidate() // refresh
        return
    }
    // Any zoom and highlight state is cleared before the axes and data are replaced.
    lineChart.fitScreen()
    lineChart.resetTracking()

    // XAxis for weekly only
    lineChart.xAxis.axisMinimum = 0f    // 0 -> first Day
    // getMaximum(DAY_OF_WEEK) is 7, so the axis spans 0 to 6, one slot per weekday.
    lineChart.xAxis.axisMaximum = date.getMaximum(Calendar.DAY_OF_WEEK) - 1f    // 6 -> last Day


    // Both bounds start from the first reading, and only positive weights can widen them
    // afterwards. Non-positive entries such as -1 are still added to the plotted entries.
    var wMax: Float = dataArray.first().weight.toFloat()
    var wMin: Float = dataArray.first().weight.toFloat()

    val xAxis = ArrayList<ILineDataSet>()
    val yAxis: ArrayList<Entry?> = ArrayList()

    dataArray.forEach { item ->
        val current = item.weight.toFloat()
        val value = timeInMillisInWeekPosition(item.recordTime)
        yAxis.add(Entry(value.toFloat(), current, item))
        if (current > 0) {
            wMax = max(current, wMax) // skip invalid data -1
        }
        if (current > 0) {
            wMin = min(current, wMin) // skip invalid data -1
        }
    }

    // Limit lines on the right axis also bound the range, so their values stay in view. With no
    // limit lines, the defaults 100 and 0 lose every comparison. Example: readings 60.8 to 70.2
    // with no limit lines give min(60, 100) - 5 = 55 and max(70, 0) + 5 = 75, because toInt
    // truncates before the 5-unit margin is applied.
    val range = lineChart.axisRight.limitLines
    val min = range.map { it.limit }.minOrNull() ?: 100f
    val max = range.map { it.limit }.maxOrNull() ?: 0f
    lineChart.axisRight.axisMinimum = min(wMin.toInt(), min.toInt()) - 5f
    lineChart.axisRight.axisMaximum = max(wMax.toInt(), max.toInt()) + 5f

    // Each entry keeps its WeightItem as data, so the original record travels with the point.
    val lds = LineDataSet(yAxis, "home_weight")
    setWeightLineStyle(context, lds)

    if (lds.values.isNotEmpty()) {
        xAxis.add(lds)
    }

    // this is the X axis label
    lineChart.xAxis.valueFormatter = com.mellabex.health.tools.WeekDayValueFormatter()

    lineChart.data = LineData(xAxis)

    lineChart.notifyDataSetChanged()
    lineChart.invalidate() //refresh
}

fun setWeightLineStyle(context: Context, lds: LineDataSet) {
    // line
    lds.apply {
        // The set is bound to the right axis, the only enabled axis, whose range
        // fillHomeWeightChartData sets.
        axisDependency = com.github.mikephil.charting.components.YAxis.AxisDependency.RIGHT
        lineWidth = 1.5f
        color = forColor(R.color.label_normal)  // 线的颜色
        setDrawCircles(true)
        setDrawFilled(true)
        setDrawValues(false)
        setCircleColor(forColor(R.color.label_normal))  // 点的颜色
        mode = LineDataSet.Mode.CUBIC_BEZIER
        fillDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.gradient_home_weight_chart_bg
        )

        // when clicked
        setDrawHighlightIndicators(true)
        setDrawHorizontalHighlightIndicator(false)
        highLightColor = ResKit.forAttrColor(context, R.attr.text_4)
    }

    // A single reading cannot form a line segment, so its dot gets an explicit 2-radius ring with
    // a 1-radius hole in the reversed text colour.
    if (lds.values != null && lds.values.size == 1) {
        lds.setDrawCircles(true)
        lds.setCircleColor(forColor(R.color.label_normal))
        lds.circleRadius = 2f
        lds.setDrawCircleHole(true)
        lds.circleHoleColor = ResKit.forAttrColor(context, R.attr.text_1_rev)
        lds.circleHoleRadius = 1f
    }
}
