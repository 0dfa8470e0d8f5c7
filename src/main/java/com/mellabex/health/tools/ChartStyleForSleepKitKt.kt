/*
 * Styles and fills the MPAndroidChart line, bar and pie charts used by the sleep screens, plus the
 * custom daily sleep views. Daily single-metric line charts start from the temperature styling and
 * then get a right-axis range and limit lines chosen by measure type. Multi-day bar charts stack
 * four stage durations, in seconds, against hourly limit lines on the right axis. The pie chart
 * shows only the non-zero stages. Each fill function relies on its matching style function having
 * configured the same chart, for example the bar data binds to the right axis that carries the
 * hour lines.
 */
package com.mellabex.health.tools

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.entity.BasicSleep
import com.mellabex.health.entity.SleepDurationStatistics
import com.mellabex.health.view.SleepBar
import com.mellabex.health.view.SleepDiagram
import java.util.Calendar

/**
 * Starts from the temperature chart styling and then overrides only the right axis for the given
 * measure type. An unmatched type keeps the temperature axis range, with its limit lines removed.
 */
fun setSleepDailySimpleDataChartStyle(context: Context, lineChart: LineChart, measureType: String, scrollView: NestedScrollView) {
    setTemperatureDailyChartStyle(context, lineChart, scrollView)
    // addLimitLine appends, so without this clear, restyling the same chart for "respiratory"
    // would stack duplicate reference lines and keep lines from an earlier type.
    lineChart.axisRight.removeAllLimitLines()
    when(measureType) {
        "sleep_gesture" -> {
            lineChart.axisRight.axisMinimum = 0f
            lineChart.axisRight.axisMaximum = 90f
            lineChart.axisRight.labelCount = 4
        }
        "respiratory" -> {
            lineChart.axisRight.run {
                axisMinimum = 0f
                axisMaximum = 60f
                // Two dashed reference lines at 12 and 20 on a 0 to 60 axis mark a band between
                // them, each labelled above its line on the right.
                val limitLine = LimitLine(12f, forString(R.string.larger_than_12_tpm)).apply {
                    lineWidth = 0.5f
                    textSize = 8f
                    textColor = ResKit.forAttrColor(context, R.attr.text_4)
                    // Dash of 10, gap of 5, phase of 10.
                    enableDashedLine(10f, 5f, 10f)
                    lineColor = ResKit.forAttrColor(context, R.attr.text_4)
                    labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
                }
                addLimitLine(limitLine)
                val limitLine2 = LimitLine(20f, forString(R.string.less_than_20_tpm)).apply {
                    lineWidth = 0.5f
                    textSize = 8f
                    textColor = ResKit.forAttrColor(context, R.attr.text_4)
                    enableDashedLine(10f, 5f, 10f)
                    lineColor = ResKit.forAttrColor(context, R.attr.text_4)
                    labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
                }
                addLimitLine(limitLine2)
            }
        }
        "sleep_apnea" -> {
            lineChart.axisRight.axisMinimum = 0f
            lineChart.axisRight.axisMaximum = 120f
            lineChart.axisRight.labelCount = 4
        }
        "sleep_hypoxia" -> {
            lineChart.axisRight.axisMinimum = 0f
            lineChart.axisRight.axisMaximum = 120f
            lineChart.axisRight.labelCount = 4
        }
        "cardiac_load" -> {
            lineChart.axisRight.axisMinimum = 0f
            lineChart.axisRight.axisMaximum = 60f
            lineChart.axisRight.labelCount = 4
        }
    }
}

/**
 * Applies the temperature line style, then turns the area fill on only for "respiratory". Every
 * other listed type draws a bare line.
 */
fun setSleepDailySimpleDataLineStyle(context: Context, lds: LineDataSet, measureType: String) {
    setTemperatureLineStyle(context, lds)
    when (measureType) {
        "sleep_gesture" -> {
            lds.setDrawFilled(false)
        }
        "respiratory" -> {
            lds.setDrawFilled(true)
        }
        "sleep_apnea" -> {
            lds.setDrawFilled(false)
        }
        "sleep_hypoxia" -> {
            lds.setDrawFilled(false)
        }
        "cardiac_load" -> {
            lds.setDrawFilled(false)
        }
    }
    // Assigned for every type but only drawn when fill is enabled, so its order relative to
    // setDrawFilled does not matter.
    lds.fillDrawable = ContextCompat.getDrawable(context, R.drawable.gradient_heart_rate_data_chart_bg)
}

/**
 * Sorts the caller's list in place by sleepDown, then joins every non-empty sleepLine into one
 * string. The gap between consecutive contributing records is padded with one "2" per whole
 * minute. The joined string and the overall time span go to whichever sleep view is passed.
 */
fun fillSleepDurationDailyChartData(isPrecision: Boolean, dataArray: MutableList<BasicSleep>, chartDaily: View, defaultToDismiss: Boolean = true) {
    if (dataArray.isNotEmpty()) {
        if (dataArray.size > 1) {
            dataArray.sortBy { it.sleepDown }
        }

        var lastSleep: BasicSleep? = null
        var sleepLineString = ""
        val dataArraySize = dataArray.size
        if (dataArraySize > 0) {
            dataArray.forEach {
                // Records with a null or empty sleepLine add nothing and do not become lastSleep,
                // so the next gap is measured from the last record that did contribute.
                if (!it.sleepLine.isNullOrEmpty()) {
                    if (lastSleep != null) {
                        // Padding needs positive timestamps on both sides and a next record that
                        // starts at or after the previous end. Overlapping records are appended
                        // directly with no padding.
                        if (lastSleep!!.sleepDown > 0 && lastSleep!!.sleepUp > 0 && it.sleepUp > 0 && (it.sleepDown >= lastSleep!!.sleepUp)) {
                            // Pad the gap between two records with one "2" per minute
                            val needAwakeCount = ((it.sleepDown - lastSleep!!.sleepUp) / (60 * 1000)).toInt()
                            // Integer division drops partial minutes. For example, a previous
                            // sleepUp of 1,000,000 ms and a next sleepDown of 1,150,000 ms give
                            // 150,000 / 60,000 = 2, so "22" is inserted.
                            val part = StringBuilder().let { sb->
                                for (i in 0 until needAwakeCount) {
                                    sb.append("2")
                                }
                                sb.toString()
                            }
                            sleepLineString += part
                        }
                    }
                    sleepLineString += (it.sleepLine ?: "")
                    lastSleep = it
                }
            }
        }
        // The span runs from the first record's sleepDown to the last record's sleepUp in
        // sleepDown order, even when those records had no sleepLine.
        val sleepDownTimeMillis = dataArray.first().sleepDown
        val sleepUpTimeMillis = dataArray.last().sleepUp
        // Only SleepDiagram and SleepBar receive data. Any other view is left untouched.
        when (chartDaily) {
            is SleepDiagram -> chartDaily.run {
                setSleepCurve(
                        sleepLineString,
                        sleepDownTimeMillis,
                        sleepUpTimeMillis
                )
                // With defaultToDismiss the view hides itself when no curve text was built.
                // Otherwise it is passed to UIKit.visible whatever the result.
                if (defaultToDismiss) {
                    visibility = if (sleepLineString.isNotEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                } else {
                    UIKit.visible(this)
                }
            }
            is SleepBar -> chartDaily.run {
                setSleepCurve(
                        sleepLineString,
                        sleepDownTimeMillis,
                        sleepUpTimeMillis
                )
                if (defaultToDismiss) {
                    visibility = if (sleepLineString.isNotEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                } else {
                    UIKit.visible(this)
                }
            }
        }
    } else {
        // An empty list clears the curve through the single-argument overload and leaves
        // visibility as it was.
        when (chartDaily) {
            is SleepDiagram -> chartDaily.setSleepCurve("")
            is SleepBar -> chartDaily.setSleepCurve("")
        }
    }
}

/**
 * Configures the bar chart so values on the right axis are read as seconds. It allows horizontal
 * drag and zoom but not vertical zoom, and adds dashed hour reference lines from 1 to 8 hours.
 */
fun setSleepDurationMultiDaysChartStyle(context: Context, barChart: BarChart, scrollView: NestedScrollView) {
    barChart.run {
        setDrawGridBackground(false)
        description.isEnabled = false
        setDrawBorders(false)
        axisLeft.isEnabled = false
        axisRight.run {
            isEnabled = true
            gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
            gridLineWidth = 0.5f
        }
        setTouchEnabled(true)
        isDragEnabled = true
        isScaleXEnabled = true
        isScaleYEnabled = false
        legend.isEnabled = true
        setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
        setNoDataText(forString(R.string.no_data))

        // This block runs after the earlier enable, so the legend ends up disabled.
        legend.run {
            isEnabled = false
            formSize = 10f
            verticalAlignment = Legend.LegendVerticalAlignment.TOP
            horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            orientation = Legend.LegendOrientation.HORIZONTAL
            form = Legend.LegendForm.CIRCLE
            textColor = ResKit.forAttrColor(context, R.attr.text_1)
            textSize = 12f
            isDrawInside = true
            isWordWrapEnabled = false
            xEntrySpace = 15f
            yEntrySpace = 0f
        }

        xAxis.run {
            setDrawAxisLine(false)
            setDrawGridLines(false)
            position = XAxis.XAxisPosition.BOTTOM
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
            setCenterAxisLabels(false)
            axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
            granularity = 1f
            setAvoidFirstLastClipping(false)
        }

        axisRight.run {
            isGranularityEnabled = true
            // A granularity of 3600 keeps right-axis steps at whole hours, which matches the
            // second-based stage durations the fill function supplies.
            granularity = 3600f
            // Labels, axis line and grid are off, so the zero line and the limit lines below are
            // the only horizontal guides.
            setDrawLabels(false)
            setDrawAxisLine(false)
            setDrawGridLines(false)
            setDrawZeroLine(true)
            enableGridDashedLine(10f, 5f, 10f)
            axisMinimum = 0f
            axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
            zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
            textColor = ResKit.forAttrColor(context, R.attr.text_4)

            (1..8).forEach {
                // For example, it = 3 places a line at 10,800 seconds, labelled "3" followed by
                // the hour string.
                val limitLine = LimitLine(it * 3600f, "${it}${forString(R.string.hour)}")
                limitLine.lineWidth = 0.5f
                limitLine.textSize = 8f
                limitLine.textColor = ResKit.forAttrColor(context, R.attr.text_4)
                limitLine.enableDashedLine(10f, 5f, 10f)
                limitLine.lineColor = ResKit.forAttrColor(context, R.attr.text_4)
                limitLine.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
                addLimitLine(limitLine)
            }
        }

        resolveScrollConflict(this, scrollView)
    }

}

/**
 * Maps each statistics record to a stacked bar at an integer slot. The slot comes from a week,
 * month or year position helper chosen by type. The x axis is sized so every possible slot fits.
 */
fun fillSleepDurationMultiDaysChartData(calendar: Calendar, dataArray: List<SleepDurationStatistics>, type: Int, context: Context, barChart: BarChart) {
    // With no data the chart is cleared and redrawn, which shows the no-data text set in the style
    // function.
    if (dataArray.isEmpty()) {
        barChart.data = null
        barChart.notifyDataSetChanged()
        barChart.invalidate()
        return
    }

    // Resets any zoom or pan and touch state left from the previous data set before the new range
    // is applied.
    barChart.fitScreen()
    barChart.resetTracking()
    val barEntryList = mutableListOf<BarEntry>()

    // A margin of 0.4 on each side keeps the bars at the first and last integer slots inside the
    // axis.
    barChart.xAxis.axisMinimum = -0.4f
    // Calendar.getMaximum returns the largest possible field value, not the current period's. For
    // a Gregorian calendar this gives 7 − 1 = 6 for weeks (slots 0 to 6), 31 − 1 = 30 for months
    // and 11 for the year case (months 0 to 11), each plus 0.4.
    barChart.xAxis.axisMaximum = (when (type) {
        7 -> {
            calendar.getMaximum(Calendar.DAY_OF_WEEK) - 1
        }
        30 -> {
            calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1
        }
        else -> {
            calendar.getMaximum(Calendar.MONTH)
        }
    } + 0.4f)


    dataArray.forEach {
        val xInt = when (type) {
            7 -> timeInMillisInWeekPosition(it.recordTime)
            30 -> timeInMillisInMonthPosition(it.recordTime)
            else -> timeInMillisInYearPosition(it.recordTime)
        }
        // The stack order deep, light, REM, awake must match the stackLabels and colors order in
        // setSleepDurationBarStyle. Change both together.
        val vals = floatArrayOf(
                it.deepSleepTime.toFloat(),
                it.lowSleepTime.toFloat(),
                it.remSleepTime.toFloat(),
                it.wakeupDuration.toFloat()
        )
        // The statistics record rides along as the entry's data object.
        val barEntry = BarEntry(xInt.toFloat(), vals, it)
        barEntryList.add(barEntry)
    }

    val barDataSet = BarDataSet(barEntryList, "")
    setSleepDurationBarStyle(context, barDataSet)

    // Type 1 only selects a formatter and bar width here. For the axis maximum and x positions it
    // falls into the year branch.
    barChart.xAxis.valueFormatter = when (type) {
        1 -> DailyTimeValueFormatter()
        7 -> WeekDayValueFormatter()
        30 -> MonthDayValueFormatter(calendar)
        else -> YearMonthValueFormatter()
    }
    // Bar widths are in x-axis units, where one unit is one slot.
    val barData = BarData(arrayListOf<IBarDataSet>(barDataSet)).apply {
        barWidth = when (type) {
            1 -> 0.9f
            7 -> 0.2f
            30 -> 0.6f
            else -> 0.3f
        }
    }
    barChart.data = barData
    barChart.axisLeft.isEnabled = false
    barChart.invalidate()
}

/**
 * Binds the bars to the right axis, so they scale against the hour lines. It hides value labels
 * and gives the four stack segments their stage names and label colours in stack order.
 */
private fun setSleepDurationBarStyle(context: Context, bds: BarDataSet) {
    bds.setDrawValues(false)
    bds.axisDependency = YAxis.AxisDependency.RIGHT
    val deep = forString(R.string.sleep_deep_duration)
    val low = forString(R.string.sleep_low_duration)
    val rem = forString(R.string.sleep_rem_duration)
    val awake = forString(R.string.sleep_awake_duration)
    val blue = forColor(R.color.label_1)
    val orange = forColor(R.color.label_2)
    val yellow = forColor(R.color.label_3)
    val red = forColor(R.color.label_4)
    bds.stackLabels = arrayOf(deep, low, rem, awake)
    bds.colors = arrayListOf<Int>(blue, orange, yellow, red)
    bds.highLightColor = forColor(R.color.theme)
    // The highlight uses the theme colour at full opacity.
    bds.highLightAlpha = 255
}

/**
 * Styles the pie as a ring that shows percentages, with the centre text and a vertical legend
 * drawn inside on the right. The 90 extra right offset shrinks the pie to leave room for that
 * legend.
 */
fun setSleepDurationPieChartStyle(context: Context, pieChart: PieChart) {
    pieChart.run {
        setUsePercentValues(true)

        setDrawEntryLabels(false)

        setDrawCenterText(true)
        setCenterTextSize(14f)
        setCenterTextColor(ResKit.forAttrColor(context, R.attr.text_1))
        centerText = forString(R.string.sleep_ratio)
        isDrawHoleEnabled = true
        holeRadius = 60f
        // With the transparent circle equal to the hole radius, the translucent ring has no width.
        transparentCircleRadius = 60f

        description.isEnabled = false
        rotationAngle = 0f
        isRotationEnabled = false
        // Tap highlighting and rotation are off, so the pie is display only.
        isHighlightPerTapEnabled = false
        setHoleColor(ResKit.forAttrColor(context, R.attr.windowBg_1))
        setExtraOffsets(5f, 5f, 90f, 5f)

        legend.run {
            verticalAlignment = Legend.LegendVerticalAlignment.CENTER
            horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            orientation = Legend.LegendOrientation.VERTICAL
            isDrawInside = true
            textSize = 14f
            textColor = ResKit.forAttrColor(context, R.attr.text_1)
            form = Legend.LegendForm.CIRCLE
            formSize = 12f
            isWordWrapEnabled = true
            yEntrySpace = 5f
            yOffset = -10f
            xOffset = 5f
        }
    }


}

/**
 * Builds one slice per non-zero stage, with durations in seconds. Each label reads as the stage
 * name, a colon, then hours and minutes, and any zero part is omitted.
 */
fun fillSleepDurationPieChartData(statistic: SleepDurationStatistics, pieChart: PieChart) {
    val entries = arrayListOf<PieEntry>()

    // For example, 5,400 seconds gives 1 hour and (5,400 % 3,600) / 60 = 30 minutes. A value under
    // 60 seconds leaves both parts empty, so the label ends at the colon.
    val deepHour = statistic.deepSleepTime / 3600
    val deepMinute = (statistic.deepSleepTime % 3600) / 60
    val deepHourDesc = if (deepHour > 0) {
        "${deepHour}${forString(R.string.hour)}"
    } else ""
    val deepMinuteDesc = if (deepMinute > 0) {
        "${deepMinute}${forString(R.string.minute)}"
    } else ""

    val lowHour = statistic.lowSleepTime / 3600
    val lowMinute = (statistic.lowSleepTime % 3600) / 60
    val lowHourDesc = if (lowHour > 0) {
        "${lowHour}${forString(R.string.hour)}"
    } else ""
    val lowMinuteDesc = if (lowMinute > 0) {
        "${lowMinute}${forString(R.string.minute)}"
    } else ""

    val remHour = statistic.remSleepTime / 3600
    val remMinute = (statistic.remSleepTime % 3600) / 60
    val remHourDesc = if (remHour > 0) {
        "${remHour}${forString(R.string.hour)}"
    } else ""
    val remMinuteDesc = if (remMinute > 0) {
        "${remMinute}${forString(R.string.minute)}"
    } else ""

    val awakeHour = statistic.wakeupDuration / 3600
    val awakeMinute = (statistic.wakeupDuration % 3600) / 60
    val awakeHourDesc = if (awakeHour > 0) {
        "${awakeHour}${forString(R.string.hour)}"
    } else ""
    val awakeMinuteDesc = if (awakeMinute > 0) {
        "${awakeMinute}${forString(R.string.minute)}"
    } else ""

    // Colours are appended only alongside their entries, so index i of pieColor always belongs to
    // slice i. If every stage is zero, both lists stay empty.
    val pieColor = arrayListOf<Int>()

    if (statistic.deepSleepTime != 0) {
        entries.add(PieEntry(statistic.deepSleepTime.toFloat(), "${forString(R.string.sleep_deep_duration)}:${deepHourDesc}$deepMinuteDesc"))
        pieColor.add(forColor(R.color.label_1))
    }

    if (statistic.lowSleepTime != 0) {
        entries.add(PieEntry(statistic.lowSleepTime.toFloat(), "${forString(R.string.sleep_low_duration)}:${lowHourDesc}$lowMinuteDesc"))
        pieColor.add(forColor(R.color.label_2))
    }

    if (statistic.remSleepTime != 0) {
        entries.add(PieEntry(statistic.remSleepTime.toFloat(), "${forString(R.string.sleep_rem_duration)}:${remHourDesc}$remMinuteDesc"))
        pieColor.add(forColor(R.color.label_3))
    }

    if (statistic.wakeupDuration != 0) {
        entries.add(PieEntry(statistic.wakeupDuration.toFloat(), "${forString(R.string.sleep_awake_duration)}:${awakeHourDesc}$awakeMinuteDesc"))
        pieColor.add(forColor(R.color.label_4))
    }



    val pieDataSet = PieDataSet(entries, "")
    pieDataSet.setDrawIcons(false)
    pieDataSet.sliceSpace = 0f
    pieDataSet.colors = pieColor
    val data = PieData(pieDataSet)
    data.setDrawValues(false)
    // Starts a one-second vertical ease-in-out animation. The later highlightValues(null) clears
    // any highlight left from earlier data.
    pieChart.animateY(1000, Easing.EaseInOutQuad)
    pieChart.data = data
    pieChart.highlightValues(null)
    pieChart.invalidate()
}
