/*
 * Styles and fills the multi-day sport charts: a right-axis line chart and a rounded-bar chart,
 * each built from a list of Sport records. Each chart is meant to be configured once with its
 * set...Style function and then refilled with its fill...Data function whenever the records or the
 * period type change. The fill functions map each record's recordTime to an x slot according to
 * type: 7 gives week days, 30 gives month days, and any other value gives year months. They plot
 * step counts, set the matching x-axis label formatter, and clear the data when there is nothing
 * to show, so the no-data text appears.
 */
package com.mellabex.health.tools

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.entity.Sport
import com.mellabex.health.view.RoundRectBarChartRenderer
import java.util.Calendar

/**
 * Sets up the line chart so that only the right axis is drawn. The chart scales only horizontally
 * and can be dragged, and the scroll view is passed to resolveScrollConflict after all axis
 * settings.
 */
fun setDistanceMultiDaysChartStyle(
    context: Context,
    lineChart: LineChart,
    scrollView: NestedScrollView
) = with(lineChart) {
    this.setDrawGridBackground(false)
    this.description.isEnabled = false
    this.setDrawBorders(false)
    this.axisRight.isEnabled = true
    this.axisLeft.isEnabled = false
    // Only the right axis is enabled, so the grid colour and width must be set on it rather than
    // on the left axis.
    this.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    this.axisRight.gridLineWidth = 0.5f

    this.setTouchEnabled(true)
    this.isDragEnabled = true
    this.setScaleXEnabled(true)
    this.setScaleYEnabled(false)
    this.legend.isEnabled = false
    this.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    // This text is shown whenever a fill function sets data to null.
    this.setNoDataText(forString(R.string.no_data))
    //xAxis
    this.xAxis.apply {
        this.setDrawAxisLine(false)
        this.setDrawGridLines(false)
        this.position = XAxis.XAxisPosition.BOTTOM
        this.textColor = ResKit.forAttrColor(context, R.attr.text_4)
        this.setCenterAxisLabels(false)

        this.axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
        // A granularity of 1 keeps labels on whole slot indexes, matching the integer positions
        // produced in the fill functions.
        this.granularity = 1f
        this.axisMinimum = 0f
        this.setAvoidFirstLastClipping(false)
    }

    //yAxis
    this.axisRight.apply {
        this.granularity = 1f
        this.valueFormatter = LargeValueFormatter()

        this.setDrawAxisLine(false)
        this.setDrawGridLines(true)
        // The grid lines are dashed: 10 px dashes, 5 px gaps, with a phase of 10.
        this.enableGridDashedLine(10f, 5f, 10f)

        // Adds 20 percent of headroom above the highest value.
        this.spaceTop = 20f
        // The line chart's y axis starts at 30, while the bar chart's y axis starts at 0.
        this.axisMinimum = 30F //距离起点y最小刻度
        this.setDrawZeroLine(true)
        this.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        this.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        this.textColor = ResKit.forAttrColor(context, R.attr.text_4)
    }
    resolveScrollConflict(this, scrollView)
}

/**
 * The guard checks distance, but the points are step values, so a record list with positive
 * distances and no positive steps yields an empty line.
 */
fun fillDistanceMultiDaysChartData(
    calendar: Calendar,
    dataArray: List<Sport>,
    type: Int,
    context: Context,
    lineChart: LineChart
) = with(lineChart) {
    // The !! cannot throw because && checks isNotEmpty before maxByOrNull runs.
    if (dataArray.isNotEmpty() && !(dataArray.maxByOrNull { it.distance }!!.distance <= 0)) {
        // Resets zoom and drag, and clears touch tracking, so new data is not shown under an old
        // viewport.
        this.fitScreen()
        this.resetTracking()

        //图表数据点
        val chartyValues = ArrayList<com.github.mikephil.charting.data.Entry>()
        //X轴
        this.xAxis.axisMaximum = when (type) {
            // For a GregorianCalendar, getMaximum(DAY_OF_WEEK) is 7, so the week slots run from 0
            // to 6. Likewise DAY_OF_MONTH gives 31 - 1 = 30, and MONTH gives 11 with no
            // subtraction because months are already zero-based.
            7 -> calendar.getMaximum(Calendar.DAY_OF_WEEK) - 1
            30 -> calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1
            else -> calendar.getMaximum(Calendar.MONTH)
        }.toFloat()

        for (sport in dataArray) {
            val position = when (type) {
                7 -> timeInMillisInWeekPosition(sport.recordTime)
                30 -> timeInMillisInMonthPosition(sport.recordTime)
                else -> timeInMillisInYearPosition(sport.recordTime)
            }
            // Records with zero or negative steps are left out, so those days show as gaps that
            // the line spans, not as zeros.
            if (sport.step > 0) { //只添加有步数的记录
                chartyValues.add(
                    com.github.mikephil.charting.data.Entry(
                        position.toFloat(),
                        sport.step.toFloat(),
                        sport
                    )
                )
            }

        }
        //LineDataSet每一个对象就是一条连接线
        val lineDataSet = LineDataSet(chartyValues, "")
        // Styling runs after the entries are added because it checks the entry count to decide on
        // circles.
        setDistanceLineStyle(context, lineDataSet)
        this.xAxis.valueFormatter = when (type) {
            7 -> WeekDayValueFormatter()
            30 -> MonthDayValueFormatter(calendar)
            else -> YearMonthValueFormatter()
        }
        this.data = LineData(arrayListOf<ILineDataSet>(lineDataSet))
        this.axisLeft.isEnabled = false
        this.notifyDataSetChanged()
        this.invalidate()
    } else {
        // Null data makes the chart draw its no-data text instead of an empty grid.
        this.data = null
        this.notifyDataSetChanged()
        this.invalidate()
    }
}

/**
 * 制定线状图的样式
 */
private fun setDistanceLineStyle(context: Context, lds: LineDataSet) {
    lds.apply {
        // The data set must depend on the right axis because the left axis is disabled.
        this.axisDependency = YAxis.AxisDependency.RIGHT
        this.lineWidth = 1f
        //曲线颜色
        this.color = Color.parseColor("#FF4DD9BA")
        //不显示小圆圈
        this.setDrawCircles(false)
        //填充折线下方区域
        this.setDrawFilled(true)
        //不显示值
        this.setDrawValues(false)
        //折线（默认：LINEAR）
        this.mode = LineDataSet.Mode.LINEAR
        //渐变
        this.fillDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.gradient_distance_chart_bg
        )
        //设置高亮线
        this.setDrawHighlightIndicators(true)
        this.setDrawHorizontalHighlightIndicator(false)
        this.highLightColor = ResKit.forAttrColor(context, R.attr.text_4)
        // With exactly one entry a line has no segment to draw, so a small hollow circle (radius
        // 2, hole radius 1) marks the point instead.
        if (this.values != null && this.values.size == 1) {
            this.setDrawCircles(true)
            this.setCircleColor(Color.parseColor("#FF4DD9BA"))
            this.circleRadius = 2f
            this.setDrawCircleHole(true)
            this.circleHoleColor = ResKit.forAttrColor(context, R.attr.text_1_rev)
            this.circleHoleRadius = 1f
        }
    }

}

/**
 * Mirrors the line chart setup for a bar chart. It also installs RoundRectBarChartRenderer, built
 * from this chart's animator and viewport handler, before any data is drawn.
 */
fun setSportMultiDaysChartStyle(
    context: Context,
    barChart: BarChart,
    scrollView: NestedScrollView
) = with(barChart) {
    this.renderer = RoundRectBarChartRenderer(this, this.animator, this.viewPortHandler)
    this.setDrawGridBackground(false)
    this.description.isEnabled = false
    this.setDrawBorders(false)
    this.axisRight.isEnabled = true
    this.axisLeft.isEnabled = false
    this.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    this.axisRight.gridLineWidth = 0.5f

    this.setTouchEnabled(true)
    this.isDragEnabled = true
    this.setScaleXEnabled(true)
    this.setScaleYEnabled(false)
    this.legend.isEnabled = false
    this.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    this.setNoDataText(forString(R.string.no_data))
    //xAxis
    this.xAxis.apply {
        this.setDrawAxisLine(false)
        this.setDrawGridLines(false)
        this.position = XAxis.XAxisPosition.BOTTOM
        this.textColor = ResKit.forAttrColor(context, R.attr.text_4)
        this.setCenterAxisLabels(false)

        this.axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
        this.granularity = 1f
        this.setAvoidFirstLastClipping(false)
    }

    //yAxis
    this.axisRight.apply {
        this.granularity = 1f
        this.valueFormatter = LargeValueFormatter()
        this.setDrawAxisLine(false)
        this.setDrawGridLines(true)
        this.setDrawZeroLine(true)
        this.enableGridDashedLine(10f, 5f, 10f)

        this.spaceTop = 20f
        // Bars grow from zero, so the y axis starts at 0.
        this.axisMinimum = 0f //距离起点y最小刻度
        this.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        this.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        this.textColor = ResKit.forAttrColor(context, R.attr.text_4)
    }
    resolveScrollConflict(this, scrollView)
}

/**
 * Fills the bar chart with one bar per record that has positive steps. The bar width depends on
 * the period type.
 */
fun fillSportMultiDaysChartData(
    calendar: Calendar,
    dataArray: List<Sport>,
    type: Int,
    context: Context,
    barChart: BarChart
) = with(barChart) {
    // Only an all-zero maximum step count counts as empty here. Any positive maximum proceeds to
    // build bars.
    if (dataArray.isNotEmpty() && !(dataArray.maxOf { it.step } == 0.0)) {
        this.fitScreen()
        this.resetTracking()

        //图表数据点
        val chartyValues = ArrayList<com.github.mikephil.charting.data.BarEntry>()
        //X轴
        this.xAxis.axisMinimum = -0.4f
        this.xAxis.axisMaximum = when (type) {
            7 -> calendar.getMaximum(Calendar.DAY_OF_WEEK) - 1
            30 -> calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1
            else -> calendar.getMaximum(Calendar.MONTH)
        } + 0.4f

        for (sport in dataArray) {
            val position = when (type) {
                7 -> timeInMillisInWeekPosition(sport.recordTime)
                30 -> timeInMillisInMonthPosition(sport.recordTime)
                else -> timeInMillisInYearPosition(sport.recordTime)
            }

            if (sport.step > 0) { //只添加有步数的记录
                chartyValues.add(
                    com.github.mikephil.charting.data.BarEntry(
                        position.toFloat(),
                        sport.step.toFloat(),
                        sport
                    )
                )
            }

        }
        // Bar entries take the same x positions as the line chart's entries, so the two charts
        // share slot indexing.
        val barDataSet = BarDataSet(chartyValues as List<BarEntry>, "")
        setSportBarStyle(context, barDataSet, type)
        this.xAxis.valueFormatter = when (type) {
            7 -> WeekDayValueFormatter()
            30 -> MonthDayValueFormatter(calendar)
            else -> YearMonthValueFormatter()
        }
        // Widths are fractions of one x slot. For example, 0.2 for weeks leaves 0.8 of each slot
        // empty between bars.
        this.data = BarData(arrayListOf<IBarDataSet>(barDataSet)).apply {
            this.setBarWidth(
                when (type) {
                    7 -> 0.2f
                    30 -> 0.6f
                    else -> 0.3f
                }
            )
        }
        this.axisLeft.isEnabled = false
        this.invalidate()
    } else {
        this.data = null
        this.notifyDataSetChanged()
        this.invalidate()
    }
}

/**
 * Colours every bar label_normal. The 255 alpha makes the label_normal_bg highlight fully opaque,
 * so the selected bar shows in that colour.
 */
fun setSportBarStyle(context: Context, cds: BarDataSet, type: Int) {
    cds.apply {
        this.setDrawValues(false)
        this.axisDependency = YAxis.AxisDependency.RIGHT
        this.color = forColor(R.color.label_normal)
        this.highLightColor = forColor(R.color.label_normal_bg)
        this.highLightAlpha = 255
    }
}
