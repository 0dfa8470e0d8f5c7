/*
 * Styles and fills the blood-oxygen charts: a bar chart of Spo2h readings placed on a day, week,
 * month or year axis, and a two-slice pie chart. setSpo2hDailyChartStyle sets up the bar chart,
 * fixing the right axis at 84..100 with a dashed limit line at 95. fillSpo2hChartData then adds
 * the bars, and fillXtSpo2hPieChartData fills the pie after setXtSpo2hPieChartStyle has styled it.
 * Both fill functions split readings at avgValue 95, so bar colors, pie slices and the limit line
 * all use the same threshold. With no readings, the bar chart gets a placeholder in the divider
 * color instead.
 */
package com.mellabex.health.tools

import android.content.Context
import android.graphics.Color
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.entity.Spo2h
import com.mellabex.health.view.RoundRectBarChartRenderer
import java.util.Calendar

// type: 1 = day, 7 = week, 30 = month, otherwise year
fun fillSpo2hChartData(
    calendar: Calendar,
    context: Context,
    dataArray: List<Spo2h>,
    type: Int,
    barChart: BarChart
) {
    // Touch is turned on only when there are real bars to highlight, and the placeholder turns it
    // off again.
    barChart.setTouchEnabled(dataArray.isNotEmpty())
    if (dataArray.isEmpty()) {
        buildEmptyHolder(barChart)
        return
    }
    // Clears any zoom left from a previous fill, so the new axis range is shown in full.
    barChart.fitScreen()
    barChart.resetTracking()
    val entries = ArrayList<BarEntry>()
    // Bars sit on whole-number slots, so the 0.4 margin at each end keeps the first and last bars
    // from being cut in half.
    barChart.xAxis.axisMinimum = -0.4f
    barChart.xAxis.axisMaximum = when(type) {
        1 -> 144f
        // For a Gregorian calendar, getMaximum(DAY_OF_WEEK) is 7, so the slots are 0..6 and the
        // axis ends at 6.4. Month gives 31, so 0..30 and 30.4. MONTH gives 11, so 0..11 and 11.4.
        7 -> (calendar.getMaximum(Calendar.DAY_OF_WEEK) - 1).toFloat()
        30 -> (calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1).toFloat()
        else -> (calendar.getMaximum(Calendar.MONTH)).toFloat()
    } + 0.4f
    for (data in dataArray) {
        val timePosition = when(type) {
            1 ->
                timeInMillisToDayPosition(data.recordTime, TimeKit.startTimeInMillisOfToday(calendar))
            7 -> timeInMillisInWeekPosition(data.recordTime)
            30 -> timeInMillisInMonthPosition(data.recordTime)
            else -> timeInMillisInYearPosition(data.recordTime)
        }
        // The Spo2h is stored as the entry's data, so the filters below can read avgValue back and
        // highlights can reach the reading.
        entries.add(BarEntry(timePosition.toFloat(), data.avgValue.toFloat(), data))
    }
    // Builds exactly two sets from the same entries. Every bar lands in exactly one of them,
    // because the filters are >= 95 and < 95.
    val sets = MutableList<BarDataSet>(2) {
        when(it) {
            0 -> {
                val dataSet = BarDataSet(entries.filter { (it.data as Spo2h).avgValue>=95 }, "normal")
                dataSet.setDrawValues(false)
                dataSet.color = Color.parseColor("#DD4DBE85")
                dataSet.highLightColor = Color.parseColor("#FF4DBE85")
                dataSet.highLightAlpha = 255
                // Both sets use the right axis, because setSpo2hDailyChartStyle enables only that
                // axis.
                dataSet.axisDependency = YAxis.AxisDependency.RIGHT
                dataSet
            }
            else -> {
                val dataSet = BarDataSet(entries.filter { (it.data as Spo2h).avgValue<95 }, "abnormal")
                dataSet.setDrawValues(false)
                dataSet.color = Color.parseColor("#DDF15223")
                dataSet.highLightColor = Color.parseColor("#FFF15223")
                dataSet.highLightAlpha = 255
                dataSet.axisDependency = YAxis.AxisDependency.RIGHT
                dataSet
            }
        }
    }
    // The label formatter follows the same type switch as the axis range, so each slot index is
    // shown as the matching time label.
    barChart.xAxis.valueFormatter = when(type) {
        1 -> DailyTimeValueFormatter()
        7 -> WeekDayValueFormatter()
        30 -> MonthDayValueFormatter(calendar)
        else -> YearMonthValueFormatter()
    }
    barChart.data = BarData(sets as List<IBarDataSet>)
    barChart.invalidate()
}

/**
 * 创建一个默认占位图表
 */
private fun buildEmptyHolder(barChart: BarChart) {
    barChart.setTouchEnabled(false)
    val entries = ArrayList<BarEntry>()
    // The placeholder heights only need to look like a chart. They are not real readings.
    val hrs = intArrayOf(90, 88, 95, 80, 99, 94)
    // Steps 0, 6, ..., 144 make 25 bars. The index i%5 cycles through the array: i=6 gives 88 and
    // i=12 gives 95.
    for (i in 0..144 step 6) {
        entries.add(BarEntry(i.toFloat(), hrs[if(i<5) i else i%5].toFloat()))
    }
    val dataSet = BarDataSet(entries, "empty")
    dataSet.setDrawValues(false)
    dataSet.color = forColor(R.color.divider_1)
    dataSet.axisDependency = YAxis.AxisDependency.RIGHT
    dataSet.isHighlightEnabled = false
    // The wider -2..146 range leaves room for the 3-unit bar width set below at both ends.
    barChart.xAxis.axisMinimum = -2f
    barChart.xAxis.axisMaximum = 146f
    barChart.xAxis.valueFormatter = DailyTimeValueFormatter()
    barChart.data = BarData(listOf(dataSet))
    barChart.barData.barWidth = 3f
    barChart.invalidate()
}

/**
 * 血氧日柱状图的样式
 */
fun setSpo2hDailyChartStyle(
    context: Context,
    barChart: BarChart,
    scrollView: NestedScrollView?
) {
    barChart.apply {
        setDrawGridBackground(false)
        description.isEnabled = false
        setDrawBorders(false)

        // The custom renderer is given this chart's own animator and viewport, so it draws every
        // bar set on the chart.
        renderer = RoundRectBarChartRenderer(this, animator, viewPortHandler)
        // 颜色
        axisRight.isEnabled = true
        axisLeft.isEnabled = false
        axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
        axisRight.gridLineWidth = 0.5f

        // 交互
        setTouchEnabled(true)
        isDragEnabled = true
        isScaleXEnabled = true
        // Only horizontal zoom is allowed, so the fixed 84..100 scale and the 95 line stay in
        // place.
        isScaleYEnabled = false
        legend.isEnabled = false
        setNoDataTextColor(ResKit.forAttrColor(context, R.attr.theme_color))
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

        axisRight.apply {
            granularity = 1f
            valueFormatter = LargeValueFormatter()
            // This line marks the same 95 cutoff that fillSpo2hChartData uses to split bars into
            // normal and abnormal sets.
            val larger95 = LimitLine(95f, forString(R.string.larger_than_95))
            larger95.lineWidth = 0.5f
            larger95.textSize = 8f
            larger95.textColor = ResKit.forAttrColor(context, R.attr.theme_color)
            larger95.enableDashedLine(10f, 5f, 10f)
            larger95.lineColor = ResKit.forAttrColor(context, R.attr.theme_color)
            larger95.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
            addLimitLine(larger95)
            setDrawAxisLine(false)
            setDrawGridLines(true)
            setDrawLabels(true)
            setDrawZeroLine(true)
            enableGridDashedLine(10f, 5f, 10f)
            spaceTop = 10f
            spaceBottom = 100f
            // The fixed range keeps the axis steady between fills, whatever readings are present.
            axisMinimum = 84f
            axisMaximum = 100f
            labelCount = 8
            axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
            zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
            textColor = ResKit.forAttrColor(context, R.attr.text_4)
        }

        // Scroll handling is wired up only when the chart sits inside a NestedScrollView.
        if (scrollView != null) {
            resolveScrollConflict(this, scrollView)
        }
    }
}

/**
 * 血氧的饼状图样式
 */
fun setXtSpo2hPieChartStyle(context: Context, pieChart: PieChart){
    pieChart.apply {
        setUsePercentValues(false)
        setDrawCenterText(false)//饼状图正中间不显示文字
        setDrawEntryLabels(false)//不显示条目标签
        // A zero minimum offset lets the pie fill its view with no padding.
        minOffset = 0f
        offsetLeftAndRight(0)
        legend.isEnabled = false//不显示图例
        description.isEnabled = false
    }
}

/**
 * 血氧的饼状图数据填充
 */
fun fillXtSpo2hPieChartData(dataArray: List<Spo2h>, pieChart: PieChart) {
    // For example, 10 readings with 7 at or above 95 give slices of 7 and 3. An empty list gives
    // two slices of 0.
    val qualifiedTimes = dataArray.count { it.avgValue>=95 }
    val unqualifiedTimes = dataArray.size - qualifiedTimes
    val entries = arrayListOf(
        PieEntry(qualifiedTimes.toFloat()),
        PieEntry(unqualifiedTimes.toFloat())
    )
    val dataSet = PieDataSet(entries, "")
    dataSet.setDrawValues(false)
    // Colors are applied in entry order, so label_normal goes to the qualified slice and
    // label_error to the rest.
    dataSet.colors = listOf(
        forColor(R.color.label_normal),
        forColor(R.color.label_error)
    )
    pieChart.data = PieData(dataSet)
    pieChart.invalidate()
}
