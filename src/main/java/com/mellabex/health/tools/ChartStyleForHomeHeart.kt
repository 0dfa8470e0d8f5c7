/*
 * Draws the small home-screen heart-rate chart: a line chart that ignores touch and shows no
 * labels, grid or axis lines, filled from one day's records. setHomeHeartChartStyle is applied
 * once. fillHomeHeartChartData then replaces the data, splitting records into segments at long
 * gaps the same way as the daily heart chart, and sets the top of the value range from the data.
 * Every segment is styled by setHomeLineStyle as a red line with a gradient fill.
 */
package com.mellabex.health.tools

import android.content.Context
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.entity.HeartRate
import java.util.ArrayList
import java.util.Calendar

/**
 * Touch is turned off, so the chart is display-only. The right axis stays enabled but draws no
 * labels, grid, zero line or axis line.
 */
fun setHomeHeartChartStyle(context: Context, lineChart: LineChart) {
    val textColor = ResKit.forAttrColor(context, R.attr.text_4)

    lineChart.legend.isEnabled = false
    lineChart.description.isEnabled = false
    lineChart.isDragEnabled = false
    lineChart.isScaleXEnabled = false
    lineChart.isScaleYEnabled = false
    lineChart.axisLeft.isEnabled = false
    lineChart.axisRight.isEnabled = true
    lineChart.setTouchEnabled(false)

    val xAxis = lineChart.xAxis
    xAxis.granularity = 1f
    xAxis.labelCount = 3
    xAxis.axisLineColor = textColor
    xAxis.axisLineWidth = 0.5f
    xAxis.position = XAxis.XAxisPosition.BOTTOM
    xAxis.setDrawLabels(false)
    xAxis.setDrawGridLines(false)
    xAxis.setDrawAxisLine(false)

    val rightAxis = lineChart.axisRight
    rightAxis.setDrawLabels(false)
    rightAxis.setDrawGridLines(false)
    rightAxis.setDrawZeroLine(false)
    rightAxis.setDrawAxisLine(false)
    rightAxis.axisLineColor = textColor
    rightAxis.axisLineWidth = 0.5f
    rightAxis.spaceBottom = 20f
    rightAxis.spaceTop = 20f
    // The value axis starts at 40; the fill function sets its top for each data set.
    rightAxis.axisMinimum = 40f
}

fun fillHomeHeartChartData(date: Calendar, dataArray: List<HeartRate>, context: Context, lineChart: LineChart) {
    // This check also protects maxOf below, which throws on an empty list.
    if (dataArray.isEmpty()) {
        lineChart.data = null
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        return
    }
    lineChart.fitScreen()
    lineChart.resetTracking()
    lineChart.xAxis.axisMaximum = 144f

    val rightAxis = lineChart.axisRight
    // The top is the larger of the highest average and 100, plus 10: a peak average of 85 gives
    // 110, and a peak of 128 gives 138.
    rightAxis.axisMaximum = Math.max(dataArray.maxOf { it.avgValue }.toFloat(), 100f) + 10f

    val todayStartTime = TimeKit.startTimeInMillisOfToday(date).toLong()

    val sets = ArrayList<ILineDataSet>()
    var dottedDots = ArrayList<Entry>()

    // Zero means "no previous record", so the first record never closes a segment.
    var lastTime = 0L

    dataArray.forEach {
        val xPosition = timeInMillisToDayPosition(it.recordTime, todayStartTime)

        // A gap of more than 35 minutes between records starts a new line segment
        if (lastTime != 0L && it.recordTime - lastTime > 2100000L) {
            val lds = LineDataSet(dottedDots, sets.size.toString())
            setHomeLineStyle(context, lds)
            if (lds.values.isNotEmpty()) {
                sets.add(lds)
            }
            dottedDots = ArrayList()
        }

        dottedDots.add(Entry(xPosition.toFloat(), it.avgValue.toFloat(), it))

        // The last element, matched by reference, flushes the final run, since a run is otherwise
        // closed only when a later record arrives.
        if (dataArray.last() === it) {
            val lds = LineDataSet(dottedDots, sets.size.toString())
            setHomeLineStyle(context, lds)
            if (lds.values.isNotEmpty()) {
                sets.add(lds)
            }
        }

        lastTime = it.recordTime
    }

    lineChart.xAxis.valueFormatter = DailyTimeValueFormatter()
    lineChart.data = LineData(sets)
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
}

/**
 * Styles a home segment like the daily chart's setLineStyle: a red linear line on the right axis
 * with a gradient fill. A segment with one entry is shown as a circle of radius 2 with a hole of
 * radius 1.
 */
private fun setHomeLineStyle(context: Context, lds: LineDataSet) {
    lds.axisDependency = YAxis.AxisDependency.RIGHT
    lds.lineWidth = 1f
    lds.color = forColor(R.color.label_error)
    lds.setDrawCircles(false)
    lds.setDrawFilled(true)
    lds.setDrawValues(false)
    lds.mode = LineDataSet.Mode.LINEAR
    lds.fillDrawable = ContextCompat.getDrawable(context, R.drawable.gradient_heart_rate_data_chart_bg)
    lds.setDrawHighlightIndicators(true)
    lds.setDrawHorizontalHighlightIndicator(false)
    lds.highLightColor = ResKit.forAttrColor(context, R.attr.text_4)
    if (lds.values != null && lds.values.size == 1) {
        lds.setDrawCircles(true)
        lds.setCircleColor(forColor(R.color.label_error))
        lds.circleRadius = 2f
        lds.setDrawCircleHole(true)
        lds.circleHoleColor = ResKit.forAttrColor(context, R.attr.text_1_rev)
        lds.circleHoleRadius = 1f
    }
}
