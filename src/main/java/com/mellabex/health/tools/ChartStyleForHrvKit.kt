/*
 * Drives two kinds of HRV charts built on MPAndroidChart. The first is a CombinedChart in which
 * each consecutive pair of values becomes a scatter point drawn over a diagonal reference line,
 * with both axes fixed to 0..2000. setHrvLorenzChartStyle must run before fillHrvLorenzChartData,
 * which builds the line and scatter layers through genBaseLine and genScatterData. The second is a
 * group of LineCharts for period data: setHrvPeriodDataChartStyle reuses the heart-rate daily
 * style. fillHrvChartDataWithDate then uses the DAY, WEEK or MONTH type string to pick the x
 * range, label formatter and x position of each item, and treats any other string as a year.
 * setHrvLineStyle styles the resulting line.
 */
package com.mellabex.health.tools

import android.content.Context
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.entity.HRVMultiDaysItem
import java.util.Calendar

fun setHrvLorenzChartStyle(context: Context, combinedChart: CombinedChart) {
    // Drag and horizontal scaling are enabled here, but touch input is switched off below, which
    // keeps these gestures from running.
    combinedChart.isDragEnabled = true
    combinedChart.isScaleXEnabled = true
    combinedChart.isScaleYEnabled = false

    // default configuration
    combinedChart.legend.isEnabled = false
    combinedChart.axisLeft.isEnabled = true
    combinedChart.axisRight.isEnabled = false
    combinedChart.description.isEnabled = false
    combinedChart.minOffset = 0f
    combinedChart.extraBottomOffset = 10f
    combinedChart.setTouchEnabled(false)
    combinedChart.setDrawBorders(false)
    combinedChart.setDrawGridBackground(false)     //背景

    combinedChart.setNoDataText(forString(R.string.no_data))
    combinedChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))


    //Setting up the XAxis
    combinedChart.xAxis.apply {
        labelCount = 0
        // The x range matches the left axis range of 0..2000, so the plot is square and the y = x
        // baseline runs corner to corner. Values outside this range fall off the plot.
        axisMinimum = 0f
        granularity = 1f
        axisMaximum = 2000f
        position = XAxis.XAxisPosition.BOTTOM
        valueFormatter = HRVLorenzXValueFormatter()     // 处理时间标签显示
        textColor = ResKit.forAttrColor(context, R.attr.text_4)      // Text color
        textSize = 11f
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
        setDrawAxisLine(false)
        setDrawGridLines(false)
        setCenterAxisLabels(false)
        setAvoidFirstLastClipping(false)
    }

    // Setting up the leftAxis
    combinedChart.axisLeft.apply {
        granularity = 1f
        axisMinimum = 0f
        gridLineWidth = 1f
        axisMaximum = 2000f
        textColor = ResKit.forAttrColor(context, R.attr.text_4)
        zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)  //Zero baseline
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)

        setDrawLabels(false)     //Index labels
        setDrawZeroLine(true)    //Zero baseline
        setDrawAxisLine(true)
        setDrawGridLines(false)
    }
}

fun fillHrvLorenzChartData(
    context: Context,
    dataArray: List<Int>,
    combinedChart: CombinedChart
) {
    // The baseline layer and the scatter layer share one CombinedData, so both are drawn against
    // the same axes.
    val data = CombinedData()
    data.setData(genBaseLine(context))
    data.setData(genScatterData(dataArray))

    combinedChart.data = data
    // fitScreen and resetTracking run after the new data is set, which clears any earlier zoom or
    // highlight.
    combinedChart.fitScreen()
    combinedChart.resetTracking()
    combinedChart.invalidate()    //刷新
}

private fun genScatterData(dataArray: List<Int>): ScatterData {
    val allScatterData = ScatterData()

    // 相邻两个值组成一个散点 (x = 当前值, y = 下一个值)
    val data = ArrayList<Entry>()
    // repeat(size - 1) pairs each value with its successor. Lists of zero or one value give no
    // iterations and an empty scatter set. Example: [800, 820, 790] gives the points (800, 820)
    // and (820, 790).
    repeat(dataArray.size - 1) {
        val nn = dataArray[it]
        val ll = dataArray[it + 1]
        data.add(
            Entry(nn.toFloat(), ll.toFloat())
        )
    }

    if (data.size >= 2) {
        // Entries are put in ascending x order, since the chart's entry lookups expect x-sorted
        // data. In the example, (800, 820) stays ahead of (820, 790).
        data.sortWith { one, two -> compareValues(one.x, two.x) }
    }

    val scatterDataSet = ScatterDataSet(data, "scatterPlot")
    scatterDataSet.apply {
        scatterShapeSize = 14f
        setScatterShape(ScatterChart.ScatterShape.CIRCLE)
        setDrawValues(false)     //散点值 false

        color = forColor(R.color.label_error)
    }

    allScatterData.addDataSet(scatterDataSet)
    return allScatterData
}

private fun genBaseLine(context: Context): LineData {
    val lineData = LineData()

    // Two points from (0, 0) to (2000, 2000) draw the line where a value equals its successor,
    // across the whole fixed range.
    val values = mutableListOf(Entry(0f, 0f), Entry(2000f, 2000f))
    val lds = LineDataSet(values, "baseline")

    lds.apply {
        lineWidth = 0.5f
        mode = LineDataSet.Mode.LINEAR
        color = ResKit.forAttrColor(context, R.attr.text_4)

        setDrawFilled(false)
        setDrawValues(false)
        setDrawCircles(false)
        setDrawHighlightIndicators(false)
        setDrawHorizontalHighlightIndicator(false)
    }

    lineData.addDataSet(lds)

    return lineData
}

/**
 * 为HRV周期数据的多个LineChart设置样式
 */
fun setHrvPeriodDataChartStyle(context: Context, scrollView: NestedScrollView?, vararg lineCharts: LineChart) {
    // The shared heart-rate style runs first. The granularity and right-axis floor set after it
    // replace whatever that style set for those two properties.
    lineCharts.onEach { lineChart ->
        setHeartRateDailyChartStyle(context, lineChart, scrollView)
        lineChart.xAxis.granularity = 1f
        lineChart.axisRight.axisMinimum = 20.0f
    }
}

/**
 * 按类型 (DAY / WEEK / MONTH / 其他按年) 填充HRV数据
 */
fun fillHrvChartDataWithDate(
    calendar: Calendar,
    dataArray: List<HRVMultiDaysItem>,
    type: String,
    context: Context,
    lineChart: LineChart
) {

    // Empty input clears the chart and skips all axis and formatter work.
    if (dataArray.isEmpty()) {
        lineChart.data = null
        lineChart.notifyDataSetChanged() // let the chart know it's data has changed
        lineChart.invalidate() // refresh
        return
    }
    lineChart.fitScreen()
    lineChart.resetTracking()


    // Each type fixes the last x slot. DAY uses 144 ten-minute slots and WEEK uses 6. MONTH uses
    // getMaximum(DAY_OF_MONTH) - 1 = 30 for every month, whatever its real length. Any other type
    // uses 11 for the twelve months of a year.
    val xMax = when (type) {
        "DAY" -> {
            // 24 * 60 / 10 = 144
            144
        }
        "WEEK" -> {
            calendar.getMaximum(Calendar.DAY_OF_WEEK) - 1     // 6
        }
        "MONTH" -> {
            calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1
        }
        else -> {
            calendar.getMaximum(Calendar.MONTH)     // 11
        }
    }
    lineChart.xAxis.axisMaximum = xMax.toFloat()

    // The formatter follows the same type as the x range, so the labels match the slot numbering.
    // Only the month formatter receives the calendar.
    lineChart.xAxis.valueFormatter = when (type) {
        "DAY" -> {
            DailyTimeValueFormatter()
        }
        "WEEK" -> {
            WeekDayValueFormatter()
        }
        "MONTH" -> {
            MonthDayValueFormatter(calendar)
        }
        else -> {
            YearMonthValueFormatter()
        }
    }

    val yAxis: ArrayList<Entry?> = ArrayList()

    dataArray.forEach { item ->

        val xValue = when (type) {
            "DAY" -> {
                // DAY positions are measured from the start of the calendar's day. The other types
                // use only the item's own time.
                timeInMillisToDayPosition(item.time, TimeKit.startTimeInMillisOfToday(calendar))
            }
            "WEEK" -> {
                timeInMillisInWeekPosition(item.time)
            }
            "MONTH" -> {
                timeInMillisInMonthPosition(item.time)
            }
            else -> {
                timeInMillisInYearPosition(item.time)
            }
        }
        yAxis.add(
            Entry(xValue.toFloat(), item.hrv.toFloat(), item)
        )
    }

    // Each entry carries its HRVMultiDaysItem, and the set's label includes the type, for example
    // hrv_WEEK.
    val lds = LineDataSet(yAxis, "hrv_$type")
    setHrvLineStyle(context, lds)

    lineChart.data = LineData(lds)
    lineChart.invalidate() //refresh
}

private fun setHrvLineStyle(context: Context, lds: LineDataSet) {
    lds.apply {
        lineWidth = 1f
        mode = LineDataSet.Mode.LINEAR
        color = forColor(R.color.label_error)

        axisDependency = com.github.mikephil.charting.components.YAxis.AxisDependency.RIGHT
        highLightColor = ResKit.forAttrColor(context, R.attr.text_4)


        setDrawValues(false)
        setDrawCircles(false)
        setDrawHighlightIndicators(true)
        setDrawHorizontalHighlightIndicator(false)
    }

    // Circles are otherwise off, so a set with at most one entry gets a small hollow dot that
    // keeps a lone point visible.
    if (lds.values != null && lds.values.size <= 1) {
        lds.setDrawCircles(true)
        lds.setCircleColor(forColor(R.color.label_error))
        lds.circleRadius = 2f
        lds.setDrawCircleHole(true)
        lds.circleHoleColor = ResKit.forAttrColor(context, R.attr.text_1_rev)
        lds.circleHoleRadius = 1f
    }
}
