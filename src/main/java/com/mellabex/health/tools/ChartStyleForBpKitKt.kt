/*
 * Styles MPAndroidChart blood-pressure charts and loads them with readings. Two style functions
 * set up a candlestick chart and a line chart with the same right-axis setup: dashed reference
 * lines at 140, 90 and 60, a floor of 40 and 20 percent headroom. A third styles each candle data
 * set. The two fill functions sort the BloodPressure list by recordTime and turn each reading into
 * a systolic and a diastolic Entry at the same x, then build both lines through
 * initBloodPressureLine. A period code (1, 7, 30, anything else) is shared between candle spacing
 * and the line chart's x range and labels.
 */
package com.mellabex.health.tools

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.entity.BloodPressure
import com.mellabex.health.view.DotIndicatorMarkView
import com.mellabex.health.view.DoubleMarkerLineChart
import com.mellabex.health.view.RoundRectCandleStickChartRenderer
import java.util.Calendar

/**
 * Only the right axis is shown, so candle sets must depend on the RIGHT axis, as
 * setBloodPressureStickStyle sets. The custom renderer is built from this chart's own animator and
 * viewPortHandler, so it must be assigned on the chart it draws.
 */
fun setBloodPressureMultiDaysChartStyle(context: Context, candleStickChart: CandleStickChart, scrollView: NestedScrollView) = with(candleStickChart) {
    renderer = RoundRectCandleStickChartRenderer(this, animator, viewPortHandler)

    setDrawGridBackground(false)

    description.isEnabled = false

    setDrawBorders(false)

    axisRight.isEnabled = true
    axisLeft.isEnabled = false
    axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    axisRight.gridLineWidth = 0.5f

    setTouchEnabled(true)
    isDragEnabled = true
    // Zoom and drag work only along x, so the value scale stays fixed against the reference lines.
    isScaleXEnabled = true
    isScaleYEnabled = false

    legend.isEnabled = false

    setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    setNoDataText(forString(R.string.no_data))

    xAxis.apply {
        setDrawAxisLine(false)
        setDrawGridLines(false)
        position = XAxis.XAxisPosition.BOTTOM
        textColor = ResKit.forAttrColor(context, R.attr.text_4)
        setCenterAxisLabels(false)
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
        granularity = 1f
        setAvoidFirstLastClipping(false)
    }

    // These three lines repeat the ones in setBloodPressureDailyChartStyle; changing one chart's
    // thresholds without the other makes the two views disagree.
    axisRight.apply {
        addLimitLine(LimitLine(140f, forString(R.string.sbp_less_than_140)).apply {
            lineWidth = 0.5f
            textSize = 8f
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
            enableDashedLine(10f, 5f, 10f)
            lineColor = ResKit.forAttrColor(context, R.attr.text_4)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        })
        addLimitLine(LimitLine(90f, forString(R.string.sbp_larger_than_90)).apply {
            lineWidth = 0.5f
            textSize = 8f
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
            enableDashedLine(10f, 5f, 10f)
            lineColor = ResKit.forAttrColor(context, R.attr.text_4)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        })
        addLimitLine(LimitLine(60f, forString(R.string.dbp_larger_than_60)).apply {
            lineWidth = 0.5f
            textSize = 8f
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
            enableDashedLine(10f, 5f, 10f)
            lineColor = ResKit.forAttrColor(context, R.attr.text_4)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        })
        granularity = 1f
        valueFormatter = LargeValueFormatter()
        setDrawAxisLine(false)
        setDrawGridLines(true)
        enableGridDashedLine(10f, 5f, 10f)
        setDrawZeroLine(true)
        // spaceTop is a percentage of the axis range added above the highest value. axisMinimum
        // pins the bottom at 40, so any reading below 40 is outside the drawn range.
        spaceTop = 20f
        axisMinimum = 40f
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        textColor = ResKit.forAttrColor(context, R.attr.text_4)
    }

    // Called after drag and touch are switched on, with the scroll view that contains the chart.
    this.resolveScrollConflict(scrollView)
}

/**
 * All three candle colours use the same resource, chosen by normal, so a candle's colour never
 * depends on whether it rises or falls. The transparent zero-width shadow leaves only the bodies.
 * barSpace is picked by period code: 1 gives 0.1, 30 gives 0.25, 7 gives 0.4, and any other code
 * gives 0.3. The library clamps it to the 0 to 0.45 range.
 */
fun setBloodPressureStickStyle(context: Context, cds: CandleDataSet, type: Int, normal: Boolean) = with(cds) {
    setDrawValues(false)
    setDrawHighlightIndicators(true)
    setDrawHorizontalHighlightIndicator(false)

    axisDependency = YAxis.AxisDependency.RIGHT
    shadowColor = Color.TRANSPARENT
    shadowWidth = 0f
    decreasingColor = forColor(if (normal) R.color.label_normal else R.color.label_warning)
    decreasingPaintStyle = Paint.Style.FILL
    increasingColor = forColor(if (normal) R.color.label_normal else R.color.label_warning)
    increasingPaintStyle = Paint.Style.FILL
    neutralColor = forColor(if (normal) R.color.label_normal else R.color.label_warning)
    highLightColor = ResKit.forAttrColor(context, R.attr.text_4)

    barSpace = when (type) {
        1 -> 0.1f
        30 -> 0.25f
        7 -> 0.4f
        else -> 0.3f
    }
}

/**
 * The line-chart version of the multi-day style, with a marker view. scrollView may be null when
 * the chart is not inside a scroll container.
 */
fun setBloodPressureDailyChartStyle(context: Context, lineChart: DoubleMarkerLineChart, scrollView: NestedScrollView?) = with(lineChart) {
    val markerView = DotIndicatorMarkView(context, R.layout.view_select_systolic_marker)
    marker = markerView
    isDragEnabled = true
    isScaleXEnabled = true
    isScaleYEnabled = false

    legend.isEnabled = false

    axisRight.isEnabled = true
    axisLeft.isEnabled = false

    description.isEnabled = false

    axisRight.apply {
        gridLineWidth = 0.5f
        gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    }

    setTouchEnabled(true)
    setDrawBorders(false)
    // Without this the marker view set above would not be drawn on a highlight.
    setDrawMarkers(true)
    setDrawGridBackground(false)

    setNoDataText(forString(R.string.no_data))
    setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))

    xAxis.apply {
        granularity = 1f
        position = XAxis.XAxisPosition.BOTTOM
        textColor = ResKit.forAttrColor(context, R.attr.text_4)
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
        setDrawAxisLine(false)
        setDrawGridLines(false)
        setCenterAxisLabels(false)
        setAvoidFirstLastClipping(false)
    }

    // These are the same 140, 90 and 60 thresholds and the same axis floor and headroom as the
    // candlestick style.
    axisRight.apply {
        addLimitLine(LimitLine(140f, forString(R.string.sbp_less_than_140)).apply {
            lineWidth = 0.5f
            textSize = 8f
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
            enableDashedLine(10f, 5f, 10f)
            lineColor = ResKit.forAttrColor(context, R.attr.text_4)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        })
        addLimitLine(LimitLine(90f, forString(R.string.sbp_larger_than_90)).apply {
            lineWidth = 0.5f
            textSize = 8f
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
            enableDashedLine(10f, 5f, 10f)
            lineColor = ResKit.forAttrColor(context, R.attr.text_4)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        })
        addLimitLine(LimitLine(60f, forString(R.string.dbp_larger_than_60)).apply {
            lineWidth = 0.5f
            textSize = 8f
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
            enableDashedLine(10f, 5f, 10f)
            lineColor = ResKit.forAttrColor(context, R.attr.text_4)
            labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        })
        granularity = 1f
        valueFormatter = LargeValueFormatter()
        setDrawAxisLine(false)
        setDrawGridLines(true)
        enableGridDashedLine(10f, 5f, 10f)
        setDrawZeroLine(true)
        spaceTop = 20f
        axisMinimum = 40f
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        textColor = ResKit.forAttrColor(context, R.attr.text_4)
    }

    // The scroll-conflict handling is skipped when no scroll view is passed.
    scrollView?.let { resolveScrollConflict(it) }
}

/**
 * Fills the line chart for one day with second-level x positions. An empty list sets null data, so
 * the chart shows the no-data text set by the style function. Note that dataArray is sorted in
 * place, so the caller's list order changes.
 */
fun fillBloodPressureDailyChartData(calendar: Calendar, dataArray: MutableList<BloodPressure>, context: Context, lineChart: DoubleMarkerLineChart) = with(lineChart) {
    if (dataArray.isEmpty()) {
        setData(null)
        notifyDataSetChanged()
        invalidate()
        return
    }

    // clear, fitScreen and resetTracking drop the old data, the zoom and any in-progress gesture
    // before the new sets are added. Without them a previous zoom or drag would carry over.
    clear()

    fitScreen()

    resetTracking()

    xAxis.valueFormatter = DailyTimeBySecondValueFormatter()

    val sysEntryList = arrayListOf<Entry>()
    val diaEntryList = arrayListOf<Entry>()
    // Each icon is loaded once and shared by every measure-mode-2 entry, rather than being loaded
    // per reading.
    val bluetoothIconForSystolicEntry = AppCompatResources.getDrawable(context, R.drawable.ic_s_bp_m_dot)
    val bluetoothIconForDiastolicEntry = AppCompatResources.getDrawable(context, R.drawable.ic_d_bp_m_dot)

    if (dataArray.size > 1) {
        // Entries are appended in recordTime order. MPAndroidChart looks up entries by x on the
        // assumption that they are ascending.
        dataArray.sortBy { it.recordTime }
    }

    dataArray.forEach {
        // x is the reading's second offset from the start of the day given by calendar. It pairs
        // with DailyTimeBySecondValueFormatter set above.
        val x = it.recordTime.timeInMillisToSecondPosition(TimeKit.startTimeInMillisOfToday(calendar)).toFloat()
        // Measure mode 2 entries are drawn with a dot icon
        if (it.measureMode == 2) {
            // Each Entry keeps its BloodPressure in data, so whoever handles a highlighted entry
            // can get the full reading back.
            sysEntryList += Entry(x, it.avgSbp.toFloat(), bluetoothIconForSystolicEntry).apply { data = it }
            diaEntryList += Entry(x, it.avgDbp.toFloat(), bluetoothIconForDiastolicEntry).apply { data = it }
        } else {
            sysEntryList += Entry(x, it.avgSbp.toFloat()).apply { data = it }
            diaEntryList += Entry(x, it.avgDbp.toFloat()).apply { data = it }
        }
    }

    val sysLine = initBloodPressureLine(context, true, sysEntryList)
    val diaLine = initBloodPressureLine(context, false, diaEntryList)

    data = LineData(arrayListOf<ILineDataSet>(sysLine, diaLine))

    invalidate()
}

/**
 * The general version of the line-chart fill. type picks the x range, the label formatter and the
 * position helper, and defaults to 1.
 */
fun fillBloodPressureChartData(calendar: Calendar, dataArray: MutableList<BloodPressure>, context: Context, lineChart: DoubleMarkerLineChart, type: Int = 1) = with(lineChart) {
    if (dataArray.isEmpty()) {
        setData(null)
        notifyDataSetChanged()
        invalidate()
        return
    }

    clear()

    fitScreen()

    resetTracking()

    xAxis.axisMinimum = 0f
    // The range runs from 0 to the largest slot. For type 7, getMaximum(DAY_OF_WEEK) is 7, giving
    // 0..6. For type 30, getMaximum(DAY_OF_MONTH) is 31 on a Gregorian calendar, giving 0..30
    // whatever the current month's length. For other codes, getMaximum(MONTH) is 11, giving 0..11.
    xAxis.axisMaximum = when (type) {
        1 -> 144f
        7 -> calendar.getMaximum(Calendar.DAY_OF_WEEK).minus(1).toFloat()
        30 -> calendar.getMaximum(Calendar.DAY_OF_MONTH).minus(1).toFloat()
        else -> calendar.getMaximum(Calendar.MONTH).toFloat()
    }

    xAxis.valueFormatter = when (type) {
        1 -> DailyTimeValueFormatter()
        7 -> WeekDayValueFormatter()
        30 -> MonthDayValueFormatter(calendar)
        else -> YearMonthValueFormatter()
    }

    val sysEntryList = arrayListOf<Entry>()
    val diaEntryList = arrayListOf<Entry>()
    val bluetoothIconForSystolicEntry = AppCompatResources.getDrawable(context, R.drawable.ic_s_bp_m_dot)
    val bluetoothIconForDiastolicEntry = AppCompatResources.getDrawable(context, R.drawable.ic_d_bp_m_dot)

    if (dataArray.size > 1) {
        dataArray.sortBy { it.recordTime }
    }

    dataArray.forEach {
        // These branches use the same codes as the range and formatter branches above. A code
        // added to one when must be added to the others, or its positions will not match the
        // labels.
        val x = when (type) {
            1 -> it.recordTime.timeInMillisToDayPosition(TimeKit.startTimeInMillisOfToday(calendar))
            7 -> it.recordTime.timeInMillisInWeekPosition()
            30 -> it.recordTime.timeInMillisInMonthPosition()
            else -> it.recordTime.timeInMillisInYearPosition()
        }.toFloat()
        if (it.measureMode == 2) {
            sysEntryList += Entry(x, it.avgSbp.toFloat(), bluetoothIconForSystolicEntry).apply { data = it }
            diaEntryList += Entry(x, it.avgDbp.toFloat(), bluetoothIconForDiastolicEntry).apply { data = it }
        } else {
            sysEntryList += Entry(x, it.avgSbp.toFloat()).apply { data = it }
            diaEntryList += Entry(x, it.avgDbp.toFloat()).apply { data = it }
        }
    }

    val sysLine = initBloodPressureLine(context, true, sysEntryList)
    val diaLine = initBloodPressureLine(context, false, diaEntryList)

    this.data = LineData(arrayListOf<ILineDataSet>(sysLine, diaLine))

    invalidate()
}

/**
 * Builds one curved, gradient-filled line on the right axis. isSystolic chooses the label, colour
 * and gradient. The fill functions call it once with true and once with false, so the two lines
 * share every other setting.
 */
fun initBloodPressureLine(context: Context, isSystolic: Boolean, entryList: ArrayList<Entry>): LineDataSet {

    val lineDataSet = LineDataSet(entryList, if (isSystolic) "systolic" else "diastolic").apply {
        lineWidth = 1.5f

        // HORIZONTAL_BEZIER smooths the line between points.
        mode = LineDataSet.Mode.HORIZONTAL_BEZIER

        axisDependency = YAxis.AxisDependency.RIGHT

        highLightColor = ResKit.forAttrColor(context, R.attr.text_4)

        color = forColor(if (isSystolic) R.color.systolic_marker else R.color.diastolic_marker)

        fillDrawable = if (isSystolic) ContextCompat.getDrawable(context, R.drawable.gradient_systolic_bp_data_chart_bg)
        else ContextCompat.getDrawable(context, R.drawable.gradient_diastolic_bp_data_chart_bg)

        setDrawFilled(true)
        setDrawValues(false)
        setDrawHighlightIndicators(true)
        setDrawHorizontalHighlightIndicator(false)

        // A single point has no line, so draw it as a circle
        setDrawCircles(entryList.size == 1)
        // The circle colour is set only when circles are drawn, that is, when the set has exactly
        // one entry.
        if (entryList.size == 1) {
            setCircleColor(forColor(if (isSystolic) R.color.systolic_marker else R.color.diastolic_marker))
        }
    }

    return lineDataSet
}
