/*
 * Styles and fills MPAndroidChart line charts of weight records. setWeightLineChartStyle applies
 * the one-time chart and axis look, with only the right Y axis visible. buildWeightTargetLimitLine
 * makes dashed target lines for the caller to add to that right axis. fillWeightLineChartData
 * turns WeightItem records into entries, styles the series through setXtWeightLineStyle, and sizes
 * both axes from the data and from the limit lines already on the right axis. Target lines must
 * therefore be added before filling, or they do not widen the Y range.
 */
package com.mellabex.health.tools

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.entity.WeightItem
import com.mellabex.health.view.DotIndicatorMarkView
import java.util.ArrayList
import java.util.Calendar
import kotlin.collections.first
import kotlin.math.max
import kotlin.math.min

/**
 * 通用体重图表
 */
internal fun setWeightLineChartStyle(context: Context, lineChart: LineChart, scrollView: NestedScrollView?) {

    // 提示窗
    lineChart.marker = DotIndicatorMarkView(context, R.layout.view_marker_view)

    // 不绘制网格背景
    lineChart.setDrawGridBackground(false)

    // 图表没有标签
    lineChart.description.isEnabled = false

    // 图表无边框
    lineChart.setDrawBorders(false)

    //显示右侧轴，隐藏左侧轴
    lineChart.axisRight.isEnabled = true
    // Series are bound to the right axis in setXtWeightLineStyle, so the right axis alone carries
    // labels, grid and limit lines.
    lineChart.axisLeft.isEnabled = false

    // 设置右侧网格颜色
    lineChart.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    lineChart.axisRight.gridLineWidth = 0.5F

    //设置是否可以触摸  如为false 不能拖动 缩放等
    lineChart.setTouchEnabled(true)

    //设置是否可以拖拽
    lineChart.isDragEnabled = true

    //设置是否可以缩放
    lineChart.isScaleXEnabled = true

    //设置y轴方向是否可以缩放
    lineChart.isScaleYEnabled = false

    //隐藏底部的颜色标记图标
    lineChart.legend.isEnabled = false

    // This text shows while the chart's data is null, which fillWeightLineChartData sets for an
    // empty list.
    lineChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    lineChart.setNoDataText(forString(R.string.no_chart_data))

    val xAxis = lineChart.xAxis
    xAxis.setDrawAxisLine(true)
    xAxis.setDrawGridLines(false)
    xAxis.position = XAxis.XAxisPosition.BOTTOM
    xAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)

    xAxis.setCenterAxisLabels(false)
    //x轴坐标轴的颜色
    xAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)

    // X values are whole day or month positions, so a granularity of 1 keeps labels on them;
    // fillWeightLineChartData sets the maximum for each range.
    xAxis.granularity = 1f
    xAxis.axisMinimum = 0f
    xAxis.setAvoidFirstLastClipping(false)

    val yAxis = lineChart.axisRight
    yAxis.granularity = 1f
    yAxis.valueFormatter = LargeValueFormatter()
    yAxis.setDrawGridLines(true)
    yAxis.setDrawZeroLine(true)
    yAxis.setDrawLabels(true)
    yAxis.setDrawAxisLine(false)
    yAxis.spaceTop = 20f
    yAxis.spaceBottom = 20f
    // This default 20 to 180 range is replaced by fillWeightLineChartData from the data and the
    // limit lines.
    yAxis.axisMinimum = 20f
    yAxis.axisMaximum = 180f
    yAxis.labelCount = 6

    //设置y轴坐标轴的颜色
    yAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
    yAxis.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_1)
    yAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)

    if (scrollView != null) {
        lineChart.resolveScrollConflict(scrollView)
    }
}

/**
 * 体重折线样式
 */
fun setXtWeightLineStyle(context: Context, lds: LineDataSet) {
    // The series uses the visible right axis, where the target lines also live, so points and
    // targets share one scale.
    lds.axisDependency = YAxis.AxisDependency.RIGHT
    lds.lineWidth = 1.5f
    lds.color = ResKit.forAttrColor(context, R.attr.theme_color)
    lds.setDrawCircles(true)
    lds.setDrawFilled(true)
    lds.setDrawValues(false)
    lds.setCircleColor(ResKit.forAttrColor(context, R.attr.theme_color))
    lds.mode = LineDataSet.Mode.CUBIC_BEZIER
    lds.fillDrawable = ContextCompat.getDrawable(context, R.drawable.gradient_temperature_chart_bg)
    lds.setDrawHighlightIndicators(true)
    lds.setDrawHorizontalHighlightIndicator(false)
    lds.highLightColor = ResKit.forAttrColor(context, R.attr.text_4)

    //当只有一个点的时候，显示一个提醒点，突出亮点(当前天数只有单点)
    if (lds.values != null && lds.values.size == 1) {
        lds.setDrawCircles(true)
        lds.setCircleColor(ResKit.forAttrColor(context, R.attr.theme_color))
        lds.circleRadius = 2f
        lds.setDrawCircleHole(true)
        lds.circleHoleColor = ResKit.forAttrColor(context, R.attr.text_1_rev)
        lds.circleHoleRadius = 1f
    }

}

/**
 * 构建体重目标虚线
 */
fun buildWeightTargetLimitLine(target: Float, label: String, context: Context): LimitLine {
    val limitLine = LimitLine(target, label)
    limitLine.lineWidth = 0.5f
    limitLine.textSize = 8f
    limitLine.textColor = ResKit.forAttrColor(context, R.attr.theme_color)
    // Dashes of 10 and gaps of 5, starting at a phase of 10.
    limitLine.enableDashedLine(10f, 5f, 10f)
    limitLine.lineColor = ResKit.forAttrColor(context, R.attr.theme_color)
    limitLine.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
    return limitLine
}

/**
 * 绘制体重数据
 */
fun fillWeightLineChartData(date: Calendar, dataArray: MutableList<WeightItem>, context: Context, lineChart: LineChart, type: Int) {

    //拿到折线图数据对象
    var lineData: LineData

    //创建一个集合存放点的数据

    val xAxisData: MutableList<ILineDataSet> = ArrayList()
    val yAxisData = ArrayList<Entry>()

    // 按记录时间排序
    if (dataArray.size > 1) {
        // Sorts the caller's list in place, so its order changes; the line joins points in list
        // order.
        dataArray.sortBy { it.recordTime }
    }
    lineChart.setDrawMarkers(false)
    // Touch, and with it dragging and highlighting, is only on when there is data to show.
    lineChart.setTouchEnabled(!dataArray.isNullOrEmpty())

    //没有数据的话，直接返回，不显示图表
    if (dataArray.isNullOrEmpty()) {
        // Clearing the data shows the no-data text instead of an old series.
        lineChart.data = null
        return
    }

    //重置缩放
    lineChart.fitScreen()

    lineChart.resetTracking()
    lineChart.xAxis.axisMinimum = 0f
    // getMaximum returns the largest value a field can take, not the current one: on a Gregorian
    // calendar, range 7 gives 7 - 1 = 6, range 30 gives 31 - 1 = 30 in every month, and any other
    // type gives 11, the December index.
    lineChart.xAxis.axisMaximum = when (type) {
        7 -> { //日
            date.getMaximum(Calendar.DAY_OF_WEEK) - 1
        }
        30 -> { //日
            date.getMaximum(Calendar.DAY_OF_MONTH) - 1
        }
        else -> { //月
            date.getMaximum(Calendar.MONTH)
        }
    }.toFloat()
    var yMinVal: Float
    var yMaxVal: Float
    // Both bounds start from the first sorted record, and the loop lets only positive weights move
    // them.
    yMinVal = dataArray.first().weight.toFloat()
    yMaxVal = dataArray.first().weight.toFloat()

    //初始化数据
    dataArray.forEachIndexed { _, value ->
        val num = value.weight.toFloat()
        val xValue = when (type) {
            7 -> { //日
                timeInMillisInWeekPosition(value.recordTime)
            }
            30 -> { //日
                timeInMillisInMonthPosition(value.recordTime)
            }
            else -> { //月
                timeInMillisInYearPosition(value.recordTime)
            }
        }.toFloat()
        // The WeightItem is kept as the entry's data, so highlight or marker code can read the
        // record back.
        yAxisData.add(Entry(xValue, num, value))
        if (num > 0) yMaxVal = max(num, yMaxVal)
        if (num > 0) yMinVal = min(num, yMinVal)
    }


    //数组拿到limit对象的limit属性
    val targetValueList = lineChart.axisRight.limitLines.map { it.limit }

    //设置最大值为limit的最大值和数据最大值的比较值
    val targetMinValue = targetValueList.minOrNull() ?: 100f
    // With no limit lines, the defaults of 100 and 0 let the data decide, except that the lower
    // bound is never above 100 - 5 = 95.
    val targetMaxValue = targetValueList.maxOrNull() ?: 0f

    //相加 设置差值为5f
    lineChart.axisRight.axisMinimum = min(yMinVal.toInt(), targetMinValue.toInt()) - 5f
    // Bounds are truncated to whole numbers and padded by 5: weights 60.4 and 72.8 with a target
    // at 65 give 60 - 5 = 55 and 72 + 5 = 77.
    lineChart.axisRight.axisMaximum = max(yMaxVal.toInt(), targetMaxValue.toInt()) + 5f

    //创建一个折线的对象
    val lineDataSet = LineDataSet(yAxisData, when (type) {
        7 -> "week" //日
        30 -> "month" //日
        else -> "year"
    })

    //一些数据的设置
    setXtWeightLineStyle(context, lineDataSet)
    if (lineDataSet.values.isEmpty().not()) {
        xAxisData.add(lineDataSet)
    }

    // The formatter follows the same type switch as the x positions; range 30 also gets the date.
    lineChart.xAxis.valueFormatter = when (type) {
        7 -> WeekDayValueFormatter()
        30 -> MonthDayValueFormatter(date)
        else -> YearMonthValueFormatter()
    }

    //实例化数据对象 传入折线数据
    lineData = LineData(xAxisData)

    //刷新数据
    lineChart.data = lineData
    // The chart recomputes its ranges from the new data before invalidate redraws it.
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
}
