/*
 * Styles MPAndroidChart line charts for body temperature and fills them with Temperature records.
 * The two chart-style functions set up touch, the x axis, and a right Y axis fixed at 33–42 with
 * dashed limit lines at 35 and 37.2. The line-style functions then decorate each LineDataSet. Each
 * fill function maps every record's time to an x slot, builds entries that carry the record,
 * derives new right-axis bounds from the values, applies a line style and an x formatter, then
 * assigns the data and redraws. An empty list instead draws a grey placeholder curve with touch
 * off. Call a chart-style function before a fill, because the fill overrides the axis bounds that
 * the style set.
 */
package com.mellabex.health.tools

import android.content.Context
import android.graphics.Color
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
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.entity.Temperature
import java.util.ArrayList
import java.util.Calendar

/**
 * 设置体温-日的样式。
 */
fun setTemperatureDailyChartStyle(context: Context, lineChart: LineChart, scrollView: NestedScrollView?) {

    lineChart.setDrawGridBackground(false)
    lineChart.description.isEnabled = false  //说明。
    lineChart.setDrawBorders(false)      //画边框。

    // Only the right axis is drawn, so the line styles and the placeholder bind their data sets to
    // RIGHT to be scaled against it.
    lineChart.axisRight.isEnabled = true    //右轴。
    lineChart.axisLeft.isEnabled = false     //左轴

    lineChart.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    lineChart.axisRight.gridLineWidth = 0.5f
    //图表缩放和拖动。
    lineChart.isTouchEnabled = true     //能触摸。
    lineChart.isDragEnabled = true      //能拖动。
    // The chart zooms horizontally only, so the vertical temperature range set on the right axis
    // stays fixed while the user pans along time.
    lineChart.isScaleXEnabled = true     //能X轴的缩放。
    lineChart.isScaleYEnabled = false   //能Y轴的缩放。

    lineChart.legend.isEnabled = false //图例。
    lineChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.theme_color))
    lineChart.setNoDataText(forString(R.string.no_data))   //空数据的文字。

    //X轴：
    val xAxis = lineChart.xAxis
    xAxis.setDrawAxisLine(true)               //绘制X轴的线。
    xAxis.setDrawGridLines(false)             //绘制与X轴垂直的线。
    xAxis.position = XAxis.XAxisPosition.BOTTOM  //把X轴位置放在底部。
    xAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)  //X轴标签的颜色。
    xAxis.setCenterAxisLabels(false)            //X轴标签不居中。
    xAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)  //X轴的颜色。
    // X positions are whole slot indices starting at 0, which matches the integer indices the fill
    // functions compute for each record.
    xAxis.granularity = 1f          //表示，X轴单位间隔是1。
    xAxis.axisMinimum = 0f          //x轴的最小为0。
    xAxis.setAvoidFirstLastClipping(false)
    //Y轴（右）：
    val yAxisRight = lineChart.axisRight
    yAxisRight.granularity = 1f           //Y轴刻度的最小间隔。
    yAxisRight.valueFormatter = LargeValueFormatter()  //Y轴标签的格式。
    yAxisRight.setDrawGridLines(true)     //绘制与Y轴垂直的线。
    yAxisRight.setDrawZeroLine(true)       //绘制0点的线。
    yAxisRight.setDrawLabels(true)         //绘制Y轴的标签。
    yAxisRight.spaceTop = 20f             //最大值之上的空间。
    yAxisRight.spaceBottom = 20f          //最小值之下的空间。

    //这里是数据View的最大值与最小值。
    yAxisRight.axisMinimum = 33f          //Y轴的最小值，
    yAxisRight.axisMaximum = 42f
    // Four labels over a 9-degree span, with granularity 1, keep the labels at least one degree
    // apart.
    yAxisRight.labelCount = 4             //Y标签的个数。
    yAxisRight.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4) //Y轴的颜色。

    //Zeroline的颜色。
    yAxisRight.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_1)
    yAxisRight.textColor = ResKit.forAttrColor(context, R.attr.text_4)  //Y轴标签的颜色。

    //设置阈值。
    val ll1 = LimitLine(35f, forString(R.string.larger_than_35_degree))
    ll1.lineWidth = 0.5f   //宽度。
    ll1.textSize = 8f            //字的大小。
    ll1.textColor = ResKit.forAttrColor(context, R.attr.text_4) //字的颜色。
    ll1.enableDashedLine(10f, 5f, 10f)   //虚线。
    ll1.lineColor = ResKit.forAttrColor(context, R.attr.text_4) //线的颜色。
    ll1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP  //字在什么地方。
    yAxisRight.addLimitLine(ll1)
    val ll2 = LimitLine(37.2f, forString(R.string.less_than_37_degree))
    ll2.lineWidth = 0.5f   //宽度。
    ll2.textSize = 8f            //字的大小。
    ll2.textColor = ResKit.forAttrColor(context, R.attr.text_4) //字的颜色。
    ll2.enableDashedLine(10f, 5f, 10f)   //虚线。
    ll2.lineColor = ResKit.forAttrColor(context, R.attr.text_4) //线的颜色。
    ll2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP  //字在什么地方。
    yAxisRight.addLimitLine(ll2)
    // resolveScrollConflict runs only when a scroll view is passed; a null scrollView skips it.
    scrollView?.let { lineChart.resolveScrollConflict(it) }
}


/**
 * Draws a smoothed line in the warning colour with no points or values. The one-entry branch below
 * adds a ringed dot so that a single reading is still visible.
 */
fun setTemperatureLineStyle(context: Context, lds: LineDataSet) {

    lds.axisDependency = YAxis.AxisDependency.RIGHT   //表示，与右轴对应。

    //线。
    lds.lineWidth = 1.5f
    lds.color = forColor(R.color.label_warning)
    lds.mode = LineDataSet.Mode.HORIZONTAL_BEZIER

    //显示点与值。
    lds.setDrawCircles(false)               //画点。
    lds.setDrawValues(false)                //画值。

    lds.setDrawHighlightIndicators(true)                   //高亮指示器。
    lds.setDrawHorizontalHighlightIndicator(false)          //水平高亮指示器。
    lds.highLightColor = ResKit.forAttrColor(context, R.attr.text_4)//高亮的颜色。
    //只有一个点时画出圆点。
    if(lds.values !=null && lds.values.size == 1){
        lds.setDrawCircles(true)
        lds.setCircleColor(forColor(R.color.label_warning))
        lds.circleRadius = 4f
        lds.setDrawCircleHole(true)
        lds.setCircleHoleColor(ResKit.forAttrColor(context, R.attr.text_1_rev))
        lds.circleHoleRadius = 2.6f
    }

}

/**
 * 体温曲线的样式。
 */
fun setXtTemperatureLineStyle(context: Context, lds: LineDataSet) {

    // A linear line in the theme colour, with a ringed dot on every point and the area below
    // filled by a gradient drawable.
    lds.axisDependency = YAxis.AxisDependency.RIGHT   //表示，与右轴对应。

    //线。
    lds.lineWidth = 1.5f
    lds.color = ResKit.forAttrColor(context, R.attr.theme_color)
    lds.setDrawCircles(true)
    lds.setDrawFilled(true)
    lds.setDrawValues(false)
    lds.setCircleColor(ResKit.forAttrColor(context, R.attr.theme_color))
    lds.mode = LineDataSet.Mode.LINEAR
    lds.fillDrawable = ContextCompat.getDrawable(context, R.drawable.gradient_temperature_chart_bg)

    lds.setDrawHighlightIndicators(true)                   //高亮指示器。
    lds.setDrawHorizontalHighlightIndicator(false)          //水平高亮指示器。
    lds.highLightColor = ResKit.forAttrColor(context, R.attr.text_4)//高亮的颜色。
    lds.circleRadius = 4f
    lds.setDrawCircleHole(true)
    lds.setCircleHoleColor(ResKit.forAttrColor(context, R.attr.text_1_rev))
    lds.circleHoleRadius = 2.6f
    // This branch repeats settings already applied above, so a one-entry set looks the same as any
    // other.
    if(lds.values !=null && lds.values.size == 1){
        lds.setDrawCircles(true)
        lds.setCircleColor(ResKit.forAttrColor(context, R.attr.theme_color))
        lds.circleRadius = 4f
        lds.setDrawCircleHole(true)
        lds.setCircleHoleColor(ResKit.forAttrColor(context, R.attr.text_1_rev))
        lds.circleHoleRadius = 2.6f
    }

}

/**
 * Same setup as setTemperatureDailyChartStyle, with three differences: the no-data text uses
 * colorPrimary, the right axis line is hidden, and the limit lines and their labels use the theme
 * colour.
 */
fun setXtTemperatureDailyChartStyle(context: Context, lineChart: LineChart, scrollView: NestedScrollView?) {

    lineChart.setDrawGridBackground(false)
    lineChart.description.isEnabled = false  //说明。
    lineChart.setDrawBorders(false)      //画边框。

    lineChart.axisRight.isEnabled = true    //右轴。
    lineChart.axisLeft.isEnabled = false     //左轴

    lineChart.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    lineChart.axisRight.gridLineWidth = 0.5f
    //图表缩放和拖动。
    lineChart.isTouchEnabled = true     //能触摸。
    lineChart.isDragEnabled = true      //能拖动。
    lineChart.isScaleXEnabled = true     //能X轴的缩放。
    lineChart.isScaleYEnabled = false   //能Y轴的缩放。

    lineChart.legend.isEnabled = false //图例。
    lineChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    lineChart.setNoDataText(forString(R.string.no_data))   //空数据的文字。

    //X轴：
    val xAxis = lineChart.xAxis
    xAxis.setDrawAxisLine(true)               //绘制X轴的线。
    xAxis.setDrawGridLines(false)             //绘制与X轴垂直的线。
    xAxis.position = XAxis.XAxisPosition.BOTTOM  //把X轴位置放在底部。
    xAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)  //X轴标签的颜色。
    xAxis.setCenterAxisLabels(false)            //X轴标签不居中。
    xAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)  //X轴的颜色。
    xAxis.granularity = 1f          //表示，X轴单位间隔是1。
    xAxis.axisMinimum = 0f          //x轴的最小为0。
    xAxis.setAvoidFirstLastClipping(false)
    //Y轴（右）：
    val yAxisRight = lineChart.axisRight
    yAxisRight.granularity = 1f           //Y轴刻度的最小间隔。
    yAxisRight.valueFormatter = LargeValueFormatter()  //Y轴标签的格式。
    yAxisRight.setDrawGridLines(true)     //绘制与Y轴垂直的线。
    yAxisRight.setDrawZeroLine(true)       //绘制0点的线。
    yAxisRight.setDrawLabels(true)         //绘制Y轴的标签。
    yAxisRight.setDrawAxisLine(false)
    yAxisRight.spaceTop = 20f             //最大值之上的空间。
    yAxisRight.spaceBottom = 20f          //最小值之下的空间。

    //这里是数据View的最大值与最小值。
    yAxisRight.axisMinimum = 33f          //Y轴的最小值，
    yAxisRight.axisMaximum = 42f
    yAxisRight.labelCount = 4             //Y标签的个数。
    yAxisRight.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4) //Y轴的颜色。

    //Zeroline的颜色。
    yAxisRight.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_1)
    yAxisRight.textColor = ResKit.forAttrColor(context, R.attr.text_4)  //Y轴标签的颜色。

    //设置阈值。
    val ll1 = LimitLine(35f, forString(R.string.larger_than_35_degree))
    ll1.lineWidth = 0.5f   //宽度。
    ll1.textSize = 8f            //字的大小。
    ll1.textColor = ResKit.forAttrColor(context, R.attr.theme_color) //字的颜色。
    ll1.enableDashedLine(10f, 5f, 10f)   //虚线。
    ll1.lineColor = ResKit.forAttrColor(context, R.attr.theme_color) //线的颜色。
    ll1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP  //字在什么地方。
    yAxisRight.addLimitLine(ll1)
    val ll2 = LimitLine(37.2f, forString(R.string.less_than_37_degree))
    ll2.lineWidth = 0.5f   //宽度。
    ll2.textSize = 8f            //字的大小。
    ll2.textColor = ResKit.forAttrColor(context, R.attr.theme_color) //字的颜色。
    ll2.enableDashedLine(10f, 5f, 10f)   //虚线。
    ll2.lineColor = ResKit.forAttrColor(context, R.attr.theme_color) //线的颜色。
    ll2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP  //字在什么地方。
    yAxisRight.addLimitLine(ll2)
    scrollView?.let { lineChart.resolveScrollConflict(it) }
}

/**
 * 没有数据时，画一条灰色的占位曲线。
 */
private fun buildEmptyDataHolder(lineChart: LineChart) {
    // Touch is turned off so the placeholder cannot be dragged, zoomed or highlighted.
    lineChart.isTouchEnabled = false

    val values = ArrayList<Entry>()
    val timeLine = floatArrayOf(36f, 36.2f, 37.1f, 37f, 36.2f, 36.8f)
    // i runs 0, 14, 28, … 140, giving 11 points; 154 would pass 144. Only i = 0 takes the first
    // branch, and 0 % 6 is also 0. Every later index is i % 6, which is 2, 4 or 0 in turn, so the
    // y values cycle 36, 37.1, 36.2. For example, i = 14 gives 14 % 6 = 2, which is 37.1.
    for (i in 0..144 step 14) {
        values.add(Entry(i.toFloat(), timeLine[if (i < 6) i else i % 6]))
    }
    val dataSet = LineDataSet(values, "empty").apply {
        setDrawValues(false)
        setDrawCircles(true)
        setDrawCircleHole(true)
        setDrawFilled(true)
        axisDependency = YAxis.AxisDependency.RIGHT   //表示，与右轴对应。
        isHighlightEnabled = false
        color = Color.parseColor("#BEBEBE")
        setCircleColor(Color.parseColor("#BEBEBE"))
        circleHoleColor = ResKit.forAttrColor(lineChart.context, R.attr.windowBg_1)
        mode = LineDataSet.Mode.CUBIC_BEZIER
        fillDrawable = ContextCompat.getDrawable(lineChart.context, R.drawable.gradient_temperature_empty_data_bg)
    }
    lineChart.xAxis.axisMinimum = 0f
    // The axis ends at the last x, 140, so the placeholder spans the whole visible width.
    lineChart.xAxis.axisMaximum = values.last().x
    lineChart.xAxis.valueFormatter = DailyTimeValueFormatter()
    // The placeholder replaces any earlier data. It leaves the right-axis bounds as the style or a
    // previous fill set them.
    lineChart.data = LineData(dataSet)
    lineChart.invalidate()
}


/**
 * Draws two lines from daily records, one of minima and one of maxima. type 30 lays records out by
 * day of month, 7 by day of week, and any other value by month of year.
 */
fun fillTemperatureMultiDaysChartData(date: Calendar, dataArray: List<Temperature>, context: Context, lineChart: LineChart, type: Int) {
    lineChart.setDrawMarkers(false)
    // Touch is allowed only when there are readings; an empty list gets the placeholder and
    // returns early.
    lineChart.isTouchEnabled = dataArray.isNotEmpty()
    if (dataArray.isEmpty()) {
        buildEmptyDataHolder(lineChart)
        return
    }
    // Resets zoom and highlight tracking so the new data starts unzoomed, with no stale selection.
    lineChart.fitScreen()
    lineChart.resetTracking()
    val xAxis = lineChart.xAxis
    // getMaximum is the calendar-wide maximum, not the length of the current month. DAY_OF_MONTH
    // 31 gives slots 0..30, and DAY_OF_WEEK 7 gives 0..6. MONTH is already zero-based, so in a
    // Gregorian calendar it gives 0..11 with no subtraction.
    val max = when (type) {
        30 -> date.getMaximum(Calendar.DAY_OF_MONTH) - 1
        7 -> date.getMaximum(Calendar.DAY_OF_WEEK) - 1
        else -> date.getMaximum(Calendar.MONTH)
    }
    xAxis.axisMaximum = max.toFloat()
    // The bounds start from the first record. Inside the loop, a minimum lowers minT only if it is
    // above 10, and a maximum raises maxT only if it is above 20, so lower readings do not stretch
    // the axis.
    var minT: Float = dataArray.first().minValue.toFloat()
    var maxT: Float = dataArray.first().maxValue.toFloat()
    val dataSets = ArrayList<LineDataSet>()
    val maxEntry = ArrayList<Entry>()
    val minEntry = ArrayList<Entry>()

    for (temperature in dataArray) {
        val min = temperature.minValue.toFloat()
        val max = temperature.maxValue.toFloat()
        val index = when (type) {
            30 -> timeInMillisInMonthPosition(temperature.recordTime)
            7 -> timeInMillisInWeekPosition(temperature.recordTime)
            else -> timeInMillisInYearPosition(temperature.recordTime)
        }.toFloat()
        // Each entry carries its Temperature as data, so a highlighted point can reach its source
        // record.
        minEntry.add(Entry(index, min, temperature))
        maxEntry.add(Entry(index, max, temperature))
        if (min > 10) {
            minT = Math.min(minT, min)
        }
        if (max > 20) {
            maxT = Math.max(maxT, max)
        }
        // The bounds are reset on every pass, so the last pass decides them; toInt truncates
        // toward zero. Example: minima 36.1 and 35.8 with maxima 37.5 and 38.2 give 35 − 1 = 34
        // and 38 + 2 = 40.
        lineChart.axisRight.axisMinimum = minT.toInt() - 1f
        lineChart.axisRight.axisMaximum = maxT.toInt() + 2f
    }
    val maxLine = LineDataSet(maxEntry, "maxTemp")
    val minLine = LineDataSet(minEntry, "minTemp")
    setTempMultiDaysLineStyle(context, maxLine)
    setTempMultiDaysLineStyle(context, minLine)

    // The minimum line is added first, so it is data set 0 and the maximum line is data set 1.
    dataSets.add(minLine)
    dataSets.add(maxLine)

    // The formatter follows the same type switch as the x positions, so labels match the slot
    // meaning; the month formatter gets date.
    lineChart.xAxis.valueFormatter = when (type) {
        30 -> MonthDayValueFormatter(date)
        7 -> WeekDayValueFormatter()
        else -> YearMonthValueFormatter()
    }

    lineChart.data = LineData(dataSets.toList())
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
}

/**
 * Draws one line of average temperatures across the day of date. Each x is the record's position
 * counted from that day's start.
 */
fun fillXtTemperatureDailyChartData(date: Calendar, dataArray: List<Temperature>, context: Context, lineChart: LineChart) {
    lineChart.setDrawMarkers(false)
    lineChart.isTouchEnabled = dataArray.isNotEmpty()
    if (dataArray.isEmpty()) {
        buildEmptyDataHolder(lineChart)
        return
    }
    lineChart.fitScreen()
    lineChart.resetTracking()
    val xAxis = lineChart.xAxis
    // The x axis spans 24 * 6 = 144 slots.
    xAxis.axisMaximum = 24 * 6f
    // Both bounds start at the first average.
    var minT: Float = dataArray.first().avgValue.toFloat()
    var maxT: Float = dataArray.first().avgValue.toFloat()
    val dataSets = ArrayList<ILineDataSet>()
    val maxEntry = ArrayList<Entry>()

    for (temperature in dataArray) {
        val max = temperature.avgValue.toFloat()
        val index = timeInMillisToDayPosition(temperature.recordTime, TimeKit.startTimeInMillisOfToday(date))
        maxEntry.add(Entry(index.toFloat(), max, temperature))
        // Only averages above 30 move the bounds, so lower values leave the axis unchanged.
        // Example: averages 36.5, 20 and 37.8 give minT 36.5 and maxT 37.8, so the axis runs
        // 35–39.
        if (max > 30) {
            maxT = Math.max(max, maxT)
        }
        if (max > 30) {
            minT = Math.min(max, minT)
        }
    }
    lineChart.axisRight.axisMinimum = minT.toInt() - 1f
    lineChart.axisRight.axisMaximum = maxT.toInt() + 2f
    // dataSets is still empty at this point, so the label is always "0".
    val maxLine = LineDataSet(maxEntry, "${dataSets.size}")
    setXtTemperatureLineStyle(context, maxLine)
    if (maxLine.values.isNotEmpty()) {
        dataSets.add(maxLine)
    }

    // The daily formatter labels the 144 slots; the empty placeholder uses the same one.
    lineChart.xAxis.valueFormatter = DailyTimeValueFormatter()

    lineChart.data = LineData(dataSets)
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
}

/**
 * 设置多天的体温曲线。
 * 得有圆点。
 */
fun setTempMultiDaysLineStyle(context: Context, lds: LineDataSet) {
    // Every point gets a ringed dot in the theme colour, whatever the entry count, and the line
    // runs straight between points with values hidden.
    lds.setDrawCircles(true)
    lds.color = ResKit.forAttrColor(context, R.attr.theme_color)
    lds.setCircleColor(ResKit.forAttrColor(context, R.attr.theme_color))
    lds.circleRadius = 4f

    lds.setDrawValues(false)
    lds.setDrawCircleHole(true)
    lds.circleHoleColor = ResKit.forAttrColor(context, R.attr.text_1_rev)
    lds.circleHoleRadius = 2.6f

    //显示。
    lds.setDrawHighlightIndicators(true)                    //高亮指示器。
    lds.lineWidth = 1.5f
    lds.setDrawHorizontalHighlightIndicator(false)          //水平高亮指示器。
    lds.highLightColor = ResKit.forAttrColor(context, R.attr.text_4)//高亮的颜色。
    lds.mode = LineDataSet.Mode.LINEAR
}
