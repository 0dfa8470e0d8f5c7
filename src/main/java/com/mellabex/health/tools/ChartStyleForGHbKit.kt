/*
 * Sets up and fills the glycated haemoglobin charts by reusing the blood-sugar chart helpers: a
 * scatter chart of records across years, and a pie chart of normal, low and high counts. The
 * scatter style fixes the lower x bound. Each fill then sets the upper bound and the label
 * formatter from the list it is given, because the x scale depends on how many records there are.
 * Each point sits at its list index, not at its time, so records are evenly spaced whatever the
 * gaps between their dates.
 */
package com.mellabex.health.tools

import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.entity.BsSummary
import com.mellabex.health.entity.GHbHisItem
import com.mellabex.health.entity.GHbStatistics

/**
 * 糖化血红蛋白年度图表样式：与血糖多日散点图相同
 */
fun setGHbYearsChartStyle(context: Context, scatterChart: ScatterChart, scrollView: NestedScrollView) {
    setBloodSugarMultiDaysChartStyle(context, scatterChart, scrollView)
    // One point per record, so the first and last points are kept off the chart's edges.
    scatterChart.xAxis.axisMinimum = -0.5f
}

/**
 * 糖化血红蛋白年度图表数据：x 为记录序号（列表已按时间排序），标签为记录日期
 */
fun fillGHbYearsChartData(context: Context, list: List<GHbHisItem>, scatterChart: ScatterChart) {
    // An empty list clears the chart, so points from an earlier fill are not left on screen.
    if (list.isEmpty()) {
        scatterChart.data = null
        scatterChart.notifyDataSetChanged()
        scatterChart.invalidate()
        return
    }
    // Zoom and touch state are reset because the x range changes with the list size; a zoom kept
    // from a longer list would show the wrong span.
    scatterChart.fitScreen()
    scatterChart.resetTracking()
    // Matches the -0.5 minimum. With 3 records, x runs from -0.5 to 2.5, so points 0..2 each sit
    // half a step in from the edges.
    scatterChart.xAxis.axisMaximum = list.size - 0.5f
    // Labels are looked up by entry index in this list of times, so it must keep the same order as
    // the entries.
    scatterChart.xAxis.valueFormatter = GHbYearMonthValueFormatter(list.map { it.recordTimeInMillis })

    val drawableLow = AppCompatResources.getDrawable(context, R.drawable.ic_low_bs_dot)
    val drawableNormal = AppCompatResources.getDrawable(context, R.drawable.ic_normal_bs_dot)
    val drawableHigh = AppCompatResources.getDrawable(context, R.drawable.ic_high_bs_dot)
    // Status 0 is too low and 2 too high; the record rides along as the entry's data for the touch handler.
    val entries = list.mapIndexed { index, item ->
        Entry(
            index.toFloat(),
            item.ghb.toFloat(),
            when (item.status) {
                0 -> drawableLow
                2 -> drawableHigh
                else -> drawableNormal
            },
            item
        )
    }
    // Points are plotted against the right axis, with only the vertical highlight line and no
    // value text.
    val dataSet = ScatterDataSet(entries, "ghb").apply {
        axisDependency = YAxis.AxisDependency.RIGHT
        setDrawHighlightIndicators(true)
        setDrawHorizontalHighlightIndicator(false)
        highLightColor = ResKit.forAttrColor(context, R.attr.text_4)
        highlightLineWidth = 0.5f
        setDrawValues(false)
    }
    scatterChart.data = ScatterData(dataSet)
    scatterChart.invalidate()
}

/**
 * 糖化血红蛋白测量比例饼图样式
 */
fun setGHbPieChartStyle(context: Context, pieChart: PieChart) =
    setBloodSugarPieChartStyle(context, pieChart, isGHb = true)

/**
 * 糖化血红蛋白测量比例：正常、偏低、偏高次数
 */
fun fillGHbPieChartData(statistics: GHbStatistics, pieChart: PieChart) = fillBloodSugarPieChartData(
    BsSummary(statistics.normalQuantity, statistics.lowQuantity, statistics.highQuantity), pieChart
)
