/*
 * Configures MPAndroidChart line and candlestick charts for heart-rate records and fills the line
 * charts with data. A style function sets up a chart's look and touch behavior once. A fill
 * function then replaces its data: it resets zoom and touch state, sets the x range and label
 * formatter, builds ILineDataSet lists and redraws. Daily records are split into separate line
 * segments wherever consecutive records are far apart. Weekly, monthly and yearly records become
 * three curves of maximum, average and minimum values. Every data set is plotted against the right
 * axis, which is the only axis the style functions enable.
 */
package com.mellabex.health.tools

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.entity.HeartRate
import com.mellabex.health.view.RoundRectCandleStickChartRenderer
import java.util.ArrayList
import java.util.Calendar

/**
 * Sets up a one-day line chart with only the right value axis, drag and horizontal zoom but no
 * vertical zoom, and the no-data text that appears when a fill function clears the data. The
 * scroll view is optional; when it is null, resolveScrollConflict is skipped.
 */
fun setHeartRateDailyChartStyle(context: Context, lineChart: LineChart, scrollView: NestedScrollView?) {
    lineChart.setDrawGridBackground(false)
    lineChart.description.isEnabled = false
    lineChart.setDrawBorders(false)

    lineChart.axisRight.isEnabled = true
    lineChart.axisLeft.isEnabled = false

    lineChart.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    lineChart.axisRight.gridLineWidth = 0.5f

    lineChart.setTouchEnabled(true)
    lineChart.isDragEnabled = true
    lineChart.isScaleXEnabled = true
    lineChart.isScaleYEnabled = false
    lineChart.legend.isEnabled = false
    lineChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    lineChart.setNoDataText(forString(R.string.no_data))

    val xAxis = lineChart.xAxis
    xAxis.setDrawAxisLine(false)
    xAxis.setDrawGridLines(false)
    xAxis.position = XAxis.XAxisPosition.BOTTOM
    xAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)
    xAxis.setCenterAxisLabels(false)
    xAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
    // X positions start at zero; the fill function sets the maximum.
    xAxis.axisMinimum = 0f
    xAxis.setAvoidFirstLastClipping(false)

    val rightAxis = lineChart.axisRight
    rightAxis.granularity = 1f
    // LargeValueFormatter shortens large axis numbers with suffixes such as k.
    rightAxis.valueFormatter = LargeValueFormatter()
    rightAxis.setDrawAxisLine(false)
    rightAxis.setDrawGridLines(true)
    // Grid lines are dashed: dashes 10 long, gaps 5 long, offset by 10.
    rightAxis.enableGridDashedLine(10f, 5f, 10f)
    // spaceTop is a percentage of the value range, so 20 leaves a fifth of the range free above
    // the highest value.
    rightAxis.spaceTop = 20f
    // The axis starts at 30, not zero, whatever the data.
    rightAxis.axisMinimum = 30f
    rightAxis.setDrawZeroLine(true)
    rightAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
    rightAxis.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
    rightAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)

    scrollView ?: return
    lineChart.resolveScrollConflict(scrollView)
}


/**
 * Replaces the chart's data with the day's average values as line segments. Records are taken in
 * list order and are not sorted. Each x position comes from timeInMillisToDayPosition relative to
 * the start of the given date's day. A new segment begins when the time since the previous record
 * exceeds the gap noted below: records at 10:00, 10:20 and 11:00 give two segments, {10:00, 10:20}
 * and {11:00}, because 11:00 comes 40 minutes after 10:20.
 */
fun fillHeartRateDailyChartData(date: Calendar, dataArray: List<HeartRate>, context: Context, lineChart: LineChart) {
    // An empty list clears the data, so the chart draws its no-data text instead of keeping the
    // previous lines.
    if (dataArray.isEmpty()) {
        lineChart.data = null
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        return
    }
    // Zoom and highlight state from earlier data is reset before the new range applies.
    lineChart.fitScreen()
    lineChart.resetTracking()
    lineChart.xAxis.axisMaximum = 144f

    val todayStartTime = TimeKit.startTimeInMillisOfToday(date).toLong()

    val sets = ArrayList<ILineDataSet>()
    var dottedDots = ArrayList<Entry>()

    // Zero means "no previous record", so the first record never closes a segment.
    var lastTime = 0L

    dataArray.forEach {
        val xPosition = timeInMillisToDayPosition(it.recordTime, todayStartTime)

        // A gap of more than 35 minutes between records starts a new line segment
        if (lastTime != 0L && it.recordTime - lastTime > 2100000L) {
            // The current run becomes its own data set, labelled with its index among the sets
            // ("0", "1", ...). It is styled only after its entries exist, because setLineStyle
            // checks the entry count.
            val lds = LineDataSet(dottedDots, sets.size.toString())
            setLineStyle(context, lds)
            if (lds.values.isNotEmpty()) {
                sets.add(lds)
            }
            dottedDots = ArrayList()
        }

        // The y value is the record's average, and the HeartRate record itself is kept as the
        // entry's data object.
        dottedDots.add(Entry(xPosition.toFloat(), it.avgValue.toFloat(), it))

        // The last element, matched by reference, flushes the final run. Otherwise that run would
        // never reach sets, since a segment is closed only when a later record arrives.
        if (dataArray.last() === it) {
            val lds = LineDataSet(dottedDots, sets.size.toString())
            setLineStyle(context, lds)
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
 * Styles one daily segment: a red linear line on the right axis with a gradient fill, no point
 * circles or value labels, and only a vertical highlight line. A segment with exactly one entry
 * draws no line, so it gets a circle of radius 2 with a hole of radius 1 instead; this check needs
 * the entries to be set before the call.
 */
fun setLineStyle(context: Context, lds: LineDataSet) {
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

/**
 * Sets up the multi-day candlestick chart with the round-rect renderer, the right axis only
 * starting at 20, and dragging without any zoom; x labels step by whole units. Unlike the daily
 * setup, the scroll view is required and resolveScrollConflict is always called.
 */
fun setHeartRateMultiDaysChartStyle(context: Context, candleStickChart: CandleStickChart, scrollView: NestedScrollView) {
    candleStickChart.renderer = RoundRectCandleStickChartRenderer(candleStickChart, candleStickChart.animator, candleStickChart.viewPortHandler)
    candleStickChart.setDrawGridBackground(false)
    candleStickChart.description.isEnabled = false
    candleStickChart.setDrawBorders(false)

    candleStickChart.axisRight.isEnabled = true
    candleStickChart.axisLeft.isEnabled = false

    candleStickChart.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    candleStickChart.axisRight.gridLineWidth = 0.5f

    candleStickChart.setTouchEnabled(true)
    candleStickChart.isDragEnabled = true
    candleStickChart.isScaleXEnabled = false
    candleStickChart.isScaleYEnabled = false
    candleStickChart.legend.isEnabled = false
    candleStickChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    candleStickChart.setNoDataText(forString(R.string.no_data))

    val xAxis = candleStickChart.xAxis
    xAxis.setDrawAxisLine(false)
    xAxis.setDrawGridLines(false)
    xAxis.position = XAxis.XAxisPosition.BOTTOM
    xAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)
    xAxis.setCenterAxisLabels(false)
    xAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
    xAxis.granularity = 1f
    xAxis.setAvoidFirstLastClipping(false)

    val rightAxis = candleStickChart.axisRight
    rightAxis.granularity = 1f
    rightAxis.valueFormatter = LargeValueFormatter()
    rightAxis.setDrawAxisLine(false)
    rightAxis.setDrawGridLines(true)
    rightAxis.enableGridDashedLine(10f, 5f, 10f)
    rightAxis.spaceTop = 20f
    rightAxis.axisMinimum = 20f
    rightAxis.setDrawZeroLine(true)
    rightAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
    rightAxis.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
    rightAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)


    candleStickChart.resolveScrollConflict(scrollView)
}

// type: 1 = daily, 7 = weekly, 30 = monthly, anything else = yearly
fun fillHeartRateChartData(calendar: Calendar, context: Context, dataArray: List<HeartRate>, lineChart: LineChart, type: Int) {
    // Empty input clears the chart as in the daily fill. Otherwise zoom is reset, the x range and
    // label formatter follow type, and the sets come from the daily builder when type is 1 and
    // from the multi-day builder otherwise.
    if (dataArray.isEmpty()) {
        lineChart.data = null
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        return
    }
    lineChart.fitScreen()
    lineChart.resetTracking()
    lineChart.xAxis.axisMinimum = 0f
    // With a Gregorian calendar, getMaximum gives 7 for DAY_OF_WEEK and 31 for DAY_OF_MONTH. That
    // makes the weekly range 0..6 and the monthly range 0..30, whatever the current month's real
    // length. MONTH is zero-based with maximum 11, so the yearly range is 0..11 without
    // subtracting one.
    lineChart.xAxis.axisMaximum = when (type) {
        1 -> {
            144f
        }
        7 -> {
            calendar.getMaximum(Calendar.DAY_OF_WEEK).toFloat() - 1
        }
        30 -> {
            calendar.getMaximum(Calendar.DAY_OF_MONTH).toFloat() - 1
        }
        else -> {
            calendar.getMaximum(Calendar.MONTH).toFloat()
        }
    }

    lineChart.xAxis.valueFormatter = when (type) {
        1 -> {
            DailyTimeValueFormatter()
        }
        7 -> {
            WeekDayValueFormatter()
        }
        30 -> {
            MonthDayValueFormatter(calendar)
        }
        else -> {
            YearMonthValueFormatter()
        }
    }
    // Horizontal zoom is on for the daily view and off for the others, overriding whatever the
    // style function set.
    lineChart.isScaleXEnabled = type == 1

    val sets = if (type == 1) {
        getHrDailyChartDataSets(calendar, dataArray, context)
    } else {
        getHrMultiDaysChartDataSets(dataArray, context, type)
    }

    lineChart.data = LineData(sets)
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
}

/**
 * Splits records into gap-separated segments exactly as fillHeartRateDailyChartData does, but
 * styles them with setHrLineStyle and returns the sets instead of putting them on a chart.
 */
private fun getHrDailyChartDataSets(calendar: Calendar, dataArray: List<HeartRate>, context: Context): ArrayList<ILineDataSet> {
    val sets = ArrayList<ILineDataSet>()
    val todayStartTime = TimeKit.startTimeInMillisOfToday(calendar).toLong()

    var dottedDots = ArrayList<Entry>()

    var lastTime = 0L

    dataArray.forEach {
        val xPosition = timeInMillisToDayPosition(it.recordTime, todayStartTime)

        // A gap of more than 35 minutes between records starts a new line segment
        if (lastTime != 0L && it.recordTime - lastTime > 2100000L) {
            val lds = LineDataSet(dottedDots, sets.size.toString())
            lds.setHrLineStyle(context, forColor(R.color.label_error), R.drawable.gradient_heart_rate_data_chart_bg)
            if (lds.values.isNotEmpty()) {
                sets.add(lds)
            }
            dottedDots = ArrayList()
        }

        dottedDots.add(Entry(xPosition.toFloat(), it.avgValue.toFloat(), it))

        if (dataArray.last() === it) {
            val lds = LineDataSet(dottedDots, sets.size.toString())
            lds.setHrLineStyle(context, forColor(R.color.label_error), R.drawable.gradient_heart_rate_data_chart_bg)
            if (lds.values.isNotEmpty()) {
                sets.add(lds)
            }
        }

        lastTime = it.recordTime
    }
    return sets
}

/**
 * Builds three curves, maximum, average and minimum, with one entry per record at the same x
 * position in each. The position comes from the week, month or year helper chosen by type, and
 * gaps do not split these lines.
 */
private fun getHrMultiDaysChartDataSets(dataArray: List<HeartRate>, context: Context, type: Int): ArrayList<ILineDataSet> {
    val maxList = ArrayList<Entry>()
    val avgList = ArrayList<Entry>()
    val minList = ArrayList<Entry>()
    dataArray.forEach {
        val timeInMillisPosition = when (type) {
            7 -> {
                timeInMillisInWeekPosition(it.recordTime)
            }
            30 -> {
                timeInMillisInMonthPosition(it.recordTime)
            }
            else -> {
                timeInMillisInYearPosition(it.recordTime)
            }
        }.toFloat()
        maxList.add(Entry(timeInMillisPosition, it.maxValue.toFloat(), it))
        avgList.add(Entry(timeInMillisPosition, it.avgValue.toFloat(), it))
        minList.add(Entry(timeInMillisPosition, it.minValue.toFloat(), it))
    }

    val maxLds = LineDataSet(maxList, "maxHr")
    maxLds.setHrLineStyle(context, forColor(R.color.label_error), R.drawable.gradient_max_hr_data_chart_bg)
    // The mode is set after setHrLineStyle because that call resets it to LINEAR.
    maxLds.mode = LineDataSet.Mode.CUBIC_BEZIER

    val avgLds = LineDataSet(avgList, "avgHr")
    avgLds.setHrLineStyle(context, forColor(R.color.label_normal), R.drawable.gradient_avg_hr_data_chart_bg)
    avgLds.mode = LineDataSet.Mode.CUBIC_BEZIER
    // Only the average curve is dashed, with dashes 10 long and gaps 5 long.
    avgLds.enableDashedLine(10f, 5f, 10f)

    val minLds = LineDataSet(minList, "minHr")
    minLds.setHrLineStyle(context, forColor(R.color.label_unknown), R.drawable.gradient_min_hr_data_chart_bg)
    minLds.mode = LineDataSet.Mode.CUBIC_BEZIER

    // Sets are drawn in list order, so the minimum curve and its fill are painted last, on top of
    // the others.
    return arrayListOf(maxLds, avgLds, minLds)
}

/**
 * Applies the shared heart-rate line styling with a caller-chosen line color and fill drawable. A
 * set with exactly one entry is drawn as a circle in that same color, with a hole. Callers that
 * want another line mode must set it after this call.
 */
private fun LineDataSet.setHrLineStyle(context: Context, color: Int, bgResId: Int) {
    this.axisDependency = YAxis.AxisDependency.RIGHT
    this.lineWidth = 1f
    this.color = color
    this.setDrawCircles(false)
    this.setDrawFilled(true)
    this.setDrawValues(false)
    this.mode = LineDataSet.Mode.LINEAR
    this.fillDrawable = ContextCompat.getDrawable(context, bgResId)
    this.setDrawHighlightIndicators(true)
    this.setDrawHorizontalHighlightIndicator(false)
    this.highLightColor = ResKit.forAttrColor(context, R.attr.text_4)
    if (this.values != null && this.values.size == 1) {
        this.setDrawCircles(true)
        this.setCircleColor(color)
        this.circleRadius = 2f
        this.setDrawCircleHole(true)
        this.circleHoleColor = ResKit.forAttrColor(context, R.attr.text_1_rev)
        this.circleHoleRadius = 1f
    }
}
