/*
 * Styles and fills the ECG measurement-count pie chart. setEcgCountPieChartStyle applies the PPG
 * pie style, then overrides the text size, offsets and legend. fillEcgCountData clears the chart
 * on an empty list; otherwise it builds one data set coloured by slice order and animates it in.
 * buildEmptyChart draws one grey slice as a placeholder ring.
 */
package com.mellabex.health.tools

import android.content.Context
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.mellabex.health.R

/**
 * 心电测量次数饼图样式：同 PPG 饼图，图例由布局中的文字给出
 */
fun setEcgCountPieChartStyle(context: Context, pieChart: PieChart) {
    // The PPG style goes first, so the three settings below override it.
    setPpgPieChartStyle(context, pieChart)
    pieChart.setCenterTextSize(14f)
    pieChart.setExtraOffsets(5f, 5f, 5f, 5f)
    pieChart.legend.isEnabled = false
}

/**
 * 心电测量次数饼图数据，11 块依次为：未见异常、窦性心律、房颤、室性早搏、房性早搏、室上性早搏、
 * 心率偏低、心率偏高、噪声、心律不齐、不明确
 */
fun fillEcgCountData(pieList: MutableList<PieEntry>, pieChart: PieChart, hasData: Boolean) {
    // Null data drops the old slices, so the chart shows its no-data state instead of stale
    // numbers.
    if (pieList.isEmpty()) {
        pieChart.data = null
        pieChart.notifyDataSetChanged()
        pieChart.invalidate()
        return
    }
    val dataSet = PieDataSet(pieList, "")
    dataSet.sliceSpace = 0f
    // One colour per slice, in the order above; the three premature kinds share the one legend colour.
    dataSet.colors = arrayListOf(
        forColor(R.color.label_normal),
        forColor(R.color.theme),
        forColor(R.color.label_error),
        forColor(R.color.label_warning),
        forColor(R.color.label_warning),
        forColor(R.color.label_warning),
        forColor(R.color.label_4),
        forColor(R.color.label_3),
        forColor(R.color.divider_1),
        forColor(R.color.label_1),
        forColor(R.color.label_unknown)
    )
    val pieData = PieData(dataSet)
    pieData.setDrawValues(false)
    // hasData only picks the centre text; the slices are drawn either way.
    pieChart.centerText = forString(if (hasData) R.string.measured_data_ratio else R.string.no_record_yet)
    pieChart.animateY(1000, Easing.EaseInOutQuad)
    pieChart.data = pieData
    // Clears any slice highlight left from the previous data.
    pieChart.highlightValues(null)
    pieChart.notifyDataSetChanged()
    pieChart.invalidate()
}

/**
 * 没有数据时显示一个占位的灰色圆环
 */
fun buildEmptyChart(pieChart: PieChart) {
    // A single entry fills the whole circle whatever its value, so 1f is enough.
    val dataSet = PieDataSet(listOf(PieEntry(1f)), "")
    dataSet.setDrawValues(false)
    dataSet.colors = listOf(R.color.divider_1.forColor())
    pieChart.data = PieData(dataSet)
    pieChart.notifyDataSetChanged()
    pieChart.invalidate()
}
