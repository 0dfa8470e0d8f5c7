/*
 * Configures and fills the chart library's line, bar and pie charts for PPG results. Each chart
 * has a set…Style function that fixes axes, touch behaviour and legend once, and a fill… function
 * that turns entities into datasets, swaps them into the chart and redraws it, so style should run
 * before fill. The measure-count and home pie styles call setPpgPieChartStyle first and then
 * override parts of it. Waveform colours are chosen from HeartGradeEnum grade codes, and the
 * private helpers setStyle, setHrStyle and setPpgStyle set how each dataset looks. The heart-rate
 * chart plots waveform sets on the right axis and heart-rate points on the left axis over one
 * shared x range.
 */
package com.mellabex.health.tools

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.entity.HeartGradeEnum
import com.mellabex.health.entity.PeriodResultPpg
import com.mellabex.health.entity.PpgCountItem
import java.util.Calendar
import kotlin.math.abs

/**
 * Styles a single PPG waveform chart. Only the right axis is shown, as a line and grid without
 * labels, and the view can be dragged but not scaled. When scrollView is given it is passed to
 * resolveScrollConflict together with the chart; a null scrollView just skips that step.
 */
fun setPPGChartStyle(
    context: Context,
    lineChart: LineChart,
    scrollView: NestedScrollView?
) {
    // 关闭背景色，使用白色背景
    lineChart.setDrawGridBackground(false)// 设置是否在图表背景绘制一个矩形(颜色@param mGridBackgroundPaint)，
    lineChart.getDescription().setEnabled(false)//右下角文字描述
    lineChart.axisLeft.isEnabled = false//默认为true 设置y轴可见性 如果设为false 就不显示小标，并且不影响右边的轴 
    // 触摸点击
    lineChart.setTouchEnabled(true)
    // 使能拖动
    lineChart.setDragEnabled(true)//是否允许用户拖动图表即X或Y轴上的数据
    // 使能缩放
    lineChart.setScaleXEnabled(false)
    lineChart.setScaleYEnabled(false)
    lineChart.legend.isEnabled = false
    //如果图表为空，将绘制指定的文本字符串。
    lineChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    lineChart.setNoDataText(forString(R.string.no_data))

    val xAxis = lineChart.xAxis // 获取x轴
    xAxis.setDrawAxisLine(true)
    xAxis.setDrawGridLines(false)
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
    xAxis.setTextColor(ResKit.forAttrColor(context, R.attr.text_4))
    xAxis.setCenterAxisLabels(false)
    xAxis.setAxisLineColor(ResKit.forAttrColor(context, R.attr.text_1))
    // Granularity 5 keeps x labels at least five positions apart; fillPPGChartData places each
    // sample at its list index.
    xAxis.setGranularity(5f)
    xAxis.setAvoidFirstLastClipping(false)

    val rightAxis = lineChart.axisRight // 获取右边的轴线 
    rightAxis.setEnabled(true)//设置图表右边的y轴启用
    rightAxis.setGridColor(ResKit.forAttrColor(context, R.attr.divider_1))
    rightAxis.setDrawAxisLine(true)
    rightAxis.setGridLineWidth(0.5f)
    rightAxis.setGranularity(1f) //坐标间隔
    rightAxis.setValueFormatter(LargeValueFormatter())// 数据格式

    rightAxis.setDrawLabels(false)  //刻度
    rightAxis.setDrawAxisLine(true)  //轴线
    rightAxis.setDrawGridLines(true)  //网格线
    rightAxis.setDrawZeroLine(false)
    rightAxis.setAxisLineColor(ResKit.forAttrColor(context, R.attr.text_4))
    rightAxis.setZeroLineColor(ResKit.forAttrColor(context, R.attr.text_4))
    rightAxis.setTextColor(ResKit.forAttrColor(context, R.attr.text_4))

    if (scrollView == null) return

    resolveScrollConflict(lineChart, scrollView)}

/**
 * Draws one PPG waveform with each sample as an entry at its index, coloured by gradeCode. An
 * empty dataArray clears the data, redraws and passes the chart to UIKit.invisible; otherwise
 * UIKit.visible is called before filling.
 */
fun fillPPGChartData(
    gradeCode: Int,
    startSecond: Int,
    dataArray: List<Int>,
    context: Context,
    lineChart: LineChart
) {
    if (dataArray.isEmpty()) {
        lineChart.data = null
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        UIKit.invisible(lineChart)
        return
    }
    UIKit.visible(lineChart)
    // Resets zoom and touch tracking left over from a previous fill before the new data goes in.
    lineChart.fitScreen()
    lineChart.resetTracking()
    var sets: ArrayList<ILineDataSet> = ArrayList()
    // Every sample is shifted by the absolute value of the minimum. For [-3, 5, 2], v is 3 and the
    // plotted values become 0, 8, 5, so a negative minimum lands on zero.
    val v = abs(dataArray.min())
    val entries = dataArray.mapIndexed { index, data ->
        Entry(index.toFloat(), data.toFloat() + v)
    }
    val lds = LineDataSet(entries, sets.size.toString())
    // Picks the fill gradient and line colour from gradeCode. HIGH_RATE and LOW_RATE share the
    // yellow look, both PREMATURE_BEATS codes share orange, and any unmatched code falls back to
    // the NORMAL green look.
    if (gradeCode == HeartGradeEnum.NORMAL.gradeCode) {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_green_bg,
            R.color.label_normal
        )
    } else if (gradeCode == HeartGradeEnum.IRREGULAR.gradeCode) {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_purple_bg,
            R.color.label_1
        )
    } else if (gradeCode == HeartGradeEnum.HIGH_RATE.gradeCode) {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_yellow_bg,
            R.color.label_4
        )
    } else if (gradeCode == HeartGradeEnum.LOW_RATE.gradeCode) {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_yellow_bg,
            R.color.label_4
        )
    } else if (gradeCode == HeartGradeEnum.PREMATURE_BEATS_HIGH.gradeCode) {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_orange_bg,
            R.color.label_warning
        )
    } else if (gradeCode == HeartGradeEnum.PREMATURE_BEATS_MED.gradeCode) {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_orange_bg,
            R.color.label_warning
        )
    } else if (gradeCode == HeartGradeEnum.AF_SUSPECT.gradeCode) {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_deep_red_bg,
            R.color.label_error)
    } else {
        setPPGLineStyle(
            context,
            lds,
            R.drawable.gradient_ppg_status_green_bg,
            R.color.label_normal
        )
    }
    if (lds.values.isNotEmpty()) {
        sets.add(lds)
    }
    // 创建LineData对象 属于LineChart
    val data = LineData(sets)
    // 添加数据
    lineChart.data = data
    // The x formatter is built from a fixed 25 and startSecond, whereas fillPpgHrLineChartData
    // passes its caller's frequency.
    lineChart.xAxis.valueFormatter = PPGValueFormatterWithFrequency(25, startSecond)
    lineChart.animateY(1000)
    // 刷新图表
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
}

/**
 * Calls the shared setLineStyle first and only then sets the fill drawable and line colour, so
 * these values replace whatever setLineStyle gave them. A dataset with exactly one entry has no
 * segment to draw, so that point is shown as a circle with a hole.
 */
fun setPPGLineStyle(context: Context, lds: LineDataSet, drawableId: Int, colorId: Int) {
    setLineStyle(context, lds)
    lds.setFillDrawable(ContextCompat.getDrawable(context, drawableId))
    lds.color = forColor(colorId)
    if (lds.values != null && lds.values.size == 1) {
        lds.setDrawCircles(true)
        lds.setCircleColor(forColor(R.color.label_normal))
        lds.setCircleRadius(2f)
        lds.setDrawCircleHole(true)
        lds.setCircleHoleColor(ResKit.forAttrColor(context, R.attr.text_1_rev))
        lds.setCircleHoleRadius(1f)
    }
}

// 设置PPG饼状图样式
fun setPpgPieChartStyle(context: Context, pieChart: PieChart) {
    pieChart.isUsePercentValues = true
    pieChart.setDrawEntryLabels(false)
    pieChart.setDrawCenterText(true)//设置绘制中间文字
    pieChart.setCenterTextSize(18f)
    pieChart.setCenterTextColor(ResKit.forAttrColor(context, R.attr.text_1))
    pieChart.centerText = forString(R.string.measured_data_ratio)
    pieChart.setDrawHoleEnabled(true)
    // The hole covers 60 percent of the radius and the translucent ring reaches 70 percent, which
    // leaves a band around the centre text.
    pieChart.holeRadius = 60f
    pieChart.transparentCircleRadius = 70f
    pieChart.setTransparentCircleAlpha(200)
    pieChart.description.isEnabled = false //设置pieChart图表的描述
    pieChart.rotationAngle = 0f
    pieChart.isRotationEnabled = false
    pieChart.isHighlightPerTapEnabled = false
    pieChart.setHoleColor(ResKit.forAttrColor(context, R.attr.windowBg_1))
    //设置饼图偏移量
    pieChart.setExtraOffsets(5f, 5f, 5f, 40f)
    val legend: Legend = pieChart.legend
    legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
    legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
    legend.orientation = Legend.LegendOrientation.HORIZONTAL
    legend.setDrawInside(true)
    legend.isWordWrapEnabled = true
    legend.textSize = 12f
    legend.textColor = ResKit.forAttrColor(context, R.attr.text_1)
    legend.form = Legend.LegendForm.CIRCLE
    legend.formSize = 12f
    legend.isWordWrapEnabled = true
    legend.yEntrySpace = 10f
    legend.xOffset = 15f
}

/**
 * Styles the PPG count bar chart. Only the right axis is shown, starting at 0 with dashed grid
 * lines, and the chart accepts touches but neither drags nor zooms. Unlike the line styles,
 * nestedScrollView is required and is always passed to resolveScrollConflict.
 */
fun setPpgCountBarChartStyle(context: Context, barChart: BarChart,nestedScrollView: NestedScrollView) {
    // 关闭背景色，使用白色背景
    barChart.setDrawGridBackground(false)// 设置是否在图表背景绘制一个矩形(颜色@param mGridBackgroundPaint)，
    barChart.getDescription().setEnabled(false)//右下角文字描述
    barChart.setDrawBorders(false)
    barChart.axisLeft.isEnabled = false

    barChart.axisRight.isEnabled = true
    barChart.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    barChart.axisRight.gridLineWidth = 0.5f
    // 触摸点击
    barChart.setTouchEnabled(true)
    // 使能拖动
    barChart.setDragEnabled(false)//是否允许用户拖动图表即X或Y轴上的数据
    // 使能缩放
    barChart.setScaleXEnabled(false)
    barChart.setScaleYEnabled(false)
    barChart.getLegend().setEnabled(false)
    //如果图表为空，将绘制指定的文本字符串。
    barChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    barChart.setNoDataText(forString(R.string.no_ppg_chart_chart))

    val xAxis = barChart.getXAxis()
    xAxis.setDrawAxisLine(false)
    xAxis.setDrawGridLines(false)
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
    xAxis.setTextColor(ResKit.forAttrColor(context, R.attr.text_4))
    xAxis.setCenterAxisLabels(false)
    xAxis.setAxisLineColor(ResKit.forAttrColor(context, R.attr.text_1))
    // Granularity 1 gives at most one label per whole x slot, matching the integer slot positions
    // that fillPpgCountBarChartData assigns to bars.
    xAxis.granularity = 1f
    xAxis.setAvoidFirstLastClipping(false)

    val rightAxis = barChart.axisRight // 获取右边的轴线
    rightAxis.granularity = 1f //坐标间隔
    rightAxis.valueFormatter = LargeValueFormatter()// 数据格式
    rightAxis.setDrawAxisLine(false)  //轴线
    rightAxis.setDrawGridLines(true)  //网格线
    // Dashes 10 long with gaps of 5, phase 10.
    rightAxis.enableGridDashedLine(10f, 5f, 10f)
    // spaceTop 20 leaves 20 percent of the range free above the tallest bar. Together with
    // axisMinimum 0, bars always rise from the zero line.
    rightAxis.spaceTop = 20f
    rightAxis.axisMinimum = 0f // 使轴从0开始
    rightAxis.setDrawZeroLine(true)
    rightAxis.axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
    rightAxis.zeroLineColor = ResKit.forAttrColor(context, R.attr.text_4)
    rightAxis.textColor = ResKit.forAttrColor(context, R.attr.text_4)

    resolveScrollConflict(barChart, nestedScrollView)
}
/**
 * Calls setPpgPieChartStyle first because it overrides that base's centre text size, offsets and
 * legend layout. The 90 right offset makes room for the vertical legend at the top right.
 */
fun setMeasureCountPpgChartStyle(context: Context, pieChart: PieChart) {
    setPpgPieChartStyle(context, pieChart)
    pieChart.setCenterTextSize(14f)
    //设置饼图偏移量
    pieChart.setExtraOffsets(5f, 5f, 90f, 5f)
    val legend: Legend = pieChart.legend
    legend.formSize = 6f
    legend.yEntrySpace = 5f
    legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
    legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
    legend.orientation = Legend.LegendOrientation.VERTICAL
}

/**
 * Fills a PPG result pie. The six colours go to slices in entry order, and the library repeats
 * them if there are more entries. hasData only switches the centre text. An empty pieList clears
 * the chart instead.
 */
fun fillPpgPieChartData(pieList: List<PieEntry>,pieChart: PieChart,hasData:Boolean) {
    if (pieList.isEmpty()) {
        pieChart.data = null
        pieChart.notifyDataSetChanged()
        pieChart.invalidate()
        return
    }
    val dataSet: PieDataSet = PieDataSet(pieList, "")
    dataSet.sliceSpace = 0f
    dataSet.colors =
        arrayListOf(
            forColor(R.color.label_normal),
            forColor(R.color.label_1),
            forColor(R.color.label_1),
            forColor(R.color.label_1),
            forColor(R.color.label_warning),
            forColor(R.color.label_error)
        )
    val pieData = PieData(dataSet)
    pieData.setDrawValues(false)  //去除数值上的%
    if (hasData){
        pieChart.centerText = forString(R.string.measured_data_ratio)
    }else{
        pieChart.centerText = forString(R.string.no_record_yet)
    }
    pieChart.animateY(1000, Easing.EaseInOutQuad)
    pieChart.data = pieData
    // Clears any slice highlight left over from earlier data.
    pieChart.highlightValues(null)
    pieChart.notifyDataSetChanged()
    pieChart.invalidate()
}
/**
 * Builds one stacked bar per PpgCountItem for the view chosen by type: 7, 30 or 12, with any other
 * value handled like 12. A null or empty countList clears the chart. The x range is padded by 0.4
 * on both ends so the first and last bars are not cut off at the edges.
 */
fun fillPpgCountBarChartData(calendar: Calendar,countList:List<PpgCountItem>?,barChart: BarChart,type: Int){
    if (countList.isNullOrEmpty()) {
        barChart.setData(null);
        barChart.notifyDataSetChanged();
        barChart.invalidate();
        return;
    }
    val originXAxisMin = -0.4f
    barChart.xAxis.axisMinimum = originXAxisMin

    // For a Gregorian calendar the maximum is 7 − 1 = 6, giving 6.4 for type 7; 31 − 1 = 30,
    // giving 30.4 for type 30; and MONTH's maximum 11, giving 11.4 for type 12. The slots
    // therefore run 0 to 6, 0 to 30 or 0 to 11.
    val originXAxisMax = when (type) {
        7 -> {
            calendar.getMaximum(Calendar.DAY_OF_WEEK) -1
        }
        30 -> {
            calendar.getMaximum(Calendar.DATE)-1
        }
        12 -> {
            calendar.getMaximum(Calendar.MONTH)
        }
        else -> calendar.getMaximum(Calendar.MONTH)
    }.toFloat() + 0.4f
    barChart.xAxis.axisMaximum = originXAxisMax


    // Only the week and year views force a label count equal to type, which is 7 or 12 labels; the
    // month view keeps the library's own count.
    if (type == 7 || type == 12) {
        barChart.xAxis.setLabelCount(type)
    }


    // Each item becomes six stacked values in a fixed order whose indices match the six colours in
    // setStyle: normal, irregular, high rate, low rate, the three premature beat counts summed,
    // then af. For example, normal 3, irregular 1 and premature counts 2, 0 and 1 give [3, 1, 0,
    // 0, 3, 0].
    val datas = countList.map { item ->
        val secondValue = Array(6) { 0f }
        secondValue[0] = (item.normal).toFloat()
        secondValue[1] = (item.irregular).toFloat()
        secondValue[2] = (item.highRate).toFloat()
        secondValue[3] = (item.lowRate).toFloat()
        secondValue[4] = (item.prematureBeats + item.middlePrematureBeats + item.highPrematureBeats).toFloat()
        secondValue[5] = (item.af).toFloat()

        // The x slot comes from the timeInMillisIn…Position helper for the same type. A bar only
        // shows if that slot falls inside the range set above.
        val x = when (type) {
            7 -> {
                timeInMillisInWeekPosition(item.assessTime)
            }
            30 -> {
                timeInMillisInMonthPosition(item.assessTime)
            }
            12 -> {
                timeInMillisInYearPosition(item.assessTime)
            }
            else -> timeInMillisInYearPosition(item.assessTime)
        }
        // The source item is stored as the entry's data object.
        BarEntry(x.toFloat(), secondValue.toFloatArray(), item)
    }
    val set1 = BarDataSet(datas, "")
    setStyle(set1)
    // The label formatter follows type, and only the month view needs the calendar.
    val valueFormatter: ValueFormatter = when (type) {
        7 -> {
            WeekDayValueFormatter()
        }
        30 -> {
            MonthDayValueFormatter(calendar)
        }
        12 -> {
            YearMonthValueFormatter()
        }
        else -> YearMonthValueFormatter()
    }
    barChart.xAxis.valueFormatter = valueFormatter
    val data = BarData(set1)
    barChart.setData(data)
    // Week bars are narrowed to 0.4 of a slot; the other views keep the library's default width.
    if (type == 7){
        (barChart.data as BarData).barWidth = 0.4f
    }
    // 刷新图表
    barChart.notifyDataSetChanged()
    barChart.invalidate()
}

/**
 * The colours map by stack index to the six values built in fillPpgCountBarChartData, with indices
 * 1 to 3 (irregular, high rate, low rate) sharing one colour. Values are hidden, and bars bind to
 * the right axis, the only y axis that setPpgCountBarChartStyle enables.
 */
private fun setStyle(dataSet: BarDataSet) {
    // 条形图数据颜色。
    dataSet.colors =
        arrayListOf(
            forColor(R.color.label_normal),
            forColor(R.color.label_1),
            forColor(R.color.label_1),
            forColor(R.color.label_1),
            forColor(R.color.label_warning),
            forColor(R.color.label_error)
        )
    //隐藏每个条形上方数值
    dataSet.setDrawValues(false)
    dataSet.axisDependency = YAxis.AxisDependency.RIGHT
}

/*********************************心率折线图********************************************/
fun setPpgHrLineChartStyle(
    context: Context,
    lineChart: LineChart,
    scrollView: NestedScrollView?
) {
    // 关闭背景色，使用白色背景
    lineChart.setDrawGridBackground(false)// 设置是否在图表背景绘制一个矩形(颜色@param mGridBackgroundPaint)，
    // Sets up the combined heart-rate chart. The right axis scales the waveform sets but draws no
    // labels, line or grid, while the left axis starts at 0 with labels and a grid and scales the
    // heart-rate points. Unlike setPPGChartStyle, x scaling is allowed, and a null scrollView
    // again skips resolveScrollConflict.
    lineChart.getDescription().setEnabled(false)//右下角文字描述
    // Disabled here, but enabled again below through getAxisLeft, so the left axis ends up
    // enabled.
    lineChart.axisLeft.isEnabled = false
    // 触摸点击
    lineChart.setTouchEnabled(true)
    // 使能拖动
    lineChart.setDragEnabled(true)//是否允许用户拖动图表即X或Y轴上的数据
    // 使能缩放
    lineChart.setScaleXEnabled(true)
    lineChart.setScaleYEnabled(false)
    lineChart.getLegend().setEnabled(false)
    //如果图表为空，将绘制指定的文本字符串。
    lineChart.setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
    lineChart.setNoDataText(forString(R.string.no_ppg_chart_chart))

    val xAxis = lineChart.getXAxis()
    xAxis.setDrawAxisLine(true)
    xAxis.setDrawGridLines(false)
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
    xAxis.setTextColor(ResKit.forAttrColor(context, R.attr.text_4))
    xAxis.setCenterAxisLabels(false)
    xAxis.setAxisLineColor(ResKit.forAttrColor(context, R.attr.text_1))
    xAxis.granularity = 5f
    xAxis.setAvoidFirstLastClipping(false)

    val rightAxis = lineChart.axisRight // 获取右边的轴线
    rightAxis.setEnabled(true)
    rightAxis.setGridColor(ResKit.forAttrColor(context, R.attr.divider_1))
    rightAxis.setDrawAxisLine(true)
    rightAxis.setGridLineWidth(0.5f)
    rightAxis.setGranularity(1f) //坐标间隔
    rightAxis.setValueFormatter(LargeValueFormatter())// 数据格式
    rightAxis.setDrawLabels(false)  //刻度
    rightAxis.setDrawAxisLine(false)  //轴线
    rightAxis.setDrawGridLines(false)  //网格线
    rightAxis.setDrawZeroLine(false)
    rightAxis.setAxisLineColor(ResKit.forAttrColor(context, R.attr.text_4))
    rightAxis.setZeroLineColor(ResKit.forAttrColor(context, R.attr.text_4))
    rightAxis.setTextColor(ResKit.forAttrColor(context, R.attr.text_4))

    val yAxis = lineChart.getAxisLeft() // 获取左边的轴线
    yAxis.setEnabled(true)
    yAxis.setGridColor(ResKit.forAttrColor(context, R.attr.divider_1))
    yAxis.setDrawAxisLine(true)
    yAxis.setGridLineWidth(0.5f)
    yAxis.setGranularity(1f) //坐标间隔
    yAxis.setValueFormatter(LargeValueFormatter())// 数据格式 转化为具体数值
    yAxis.setDrawLabels(true)  //刻度
    yAxis.setDrawAxisLine(true)  //轴线
    yAxis.setDrawGridLines(true)  //网格线
    yAxis.axisMinimum = 0f // 使轴从0开始
    yAxis.setDrawZeroLine(false)
    yAxis.setAxisLineColor(ResKit.forAttrColor(context, R.attr.text_4))
    yAxis.setZeroLineColor(ResKit.forAttrColor(context, R.attr.text_4))
    yAxis.setTextColor(ResKit.forAttrColor(context, R.attr.text_4))
    if (scrollView == null) return

    resolveScrollConflict(lineChart, scrollView)
}

/**
 * Plots PPG periods end to end on one x axis. Each period's samples become a filled waveform set
 * on the right axis, and each non-zero hr becomes a point at the middle of its period on the left
 * axis. An empty ppgList clears the chart. Every periodValue list must be non-empty, because minOf
 * and maxOf throw on an empty list.
 */
fun fillPpgHrLineChartData(
    context: Context,
    startSecond: Int,
    frequency:Int,
    ppgList: List<PeriodResultPpg>,
    lineChart: LineChart
) {
    if(ppgList.isEmpty()){
        lineChart.setData(null)
        lineChart.notifyDataSetChanged()
        lineChart.invalidate()
        return
    }

    // A negative overall minimum lifts every sample by its absolute value. For example, a minimum
    // of -2.5 gives zVal 2.5, so that sample plots at 0; a minimum of 0 or above leaves samples
    // unshifted.
    val minPeriodValue = ppgList.map { ppg -> ppg.periodValue.minOf { it.value } }.min()
    val zVal = if (minPeriodValue < 0) abs(minPeriodValue) else 0.0
    val maxPeriodValue = ppgList.map { ppg -> ppg.periodValue.maxOf { it.value } }.max()

    var sets: ArrayList<ILineDataSet> = ArrayList()

    var entries:  ArrayList<Entry> = ArrayList()
    var startX = 0
    var lastEntry:Entry? = null
    var lastPeriodResult = 0
    // 画线规则
    // 1.每个 ppg 的 PeriodValue 作为单独的 lds 加到 list 中
    // 2.遇到hr=0时，将当前的 lds 加到 list 中
    // 3.最后一组数据，将此组加到 list 中
    // 4.上一次是59999 且 当前不是59999时，把当前数据的 x点 - 1
    ppgList.forEachIndexed { index, ppg ->
        if (ppg.hr != 0){
            // The hr point sits at the middle of its period: a 50-sample period starting at x 100
            // places it at 125.
            entries.add(Entry((startX+ppg.periodValue.size/2).toFloat(), ppg.hr.toFloat()))
        }
        // Heart-rate points are split into separate sets at each hr of 0, so the curve breaks
        // there instead of joining across the gap, and the last period flushes whatever remains.
        // Each set gets its own copy l, so clearing entries afterwards leaves that set's points in
        // place.
        if (index == ppgList.size - 1) {
            var l:ArrayList<Entry> = ArrayList()
            l.addAll(entries)
            val lds1 = LineDataSet(l,"hr$index")
            setHrStyle(lds1)
            sets.add(lds1)
            entries.clear()
        }
        if (ppg.hr == 0 && entries.isNotEmpty()) {
            var l:ArrayList<Entry> = ArrayList()
            l.addAll(entries)
            val lds1 = LineDataSet(l,"hr$index")
            setHrStyle(lds1)
            sets.add(lds1)
            entries.clear()

        }
        // Sample x positions continue from startX. A period whose periodResult is 59999 replaces
        // every sample with the constant top value, so it draws as a flat band instead of a
        // waveform.
        var list = ppg.periodValue.mapIndexed { ixd, item ->
            val y = if (ppg.periodResult == 59999) {
                (maxPeriodValue + zVal) * 2
            }else{
                item.value + zVal
            }
            Entry((ixd+startX).toFloat(), y.toFloat(),item)
        }
        var lPeriodValue: MutableList<Entry> = list.toMutableList()
        // Joins this period to the previous one. startX drops by 1 here, but the entries above
        // were already placed from the old startX. Trace: a first period of 4 samples ends at x 3
        // with startX 4. A following normal period of 3 samples sits at x 4 to 6, gets the old
        // last point (3, y) prepended, and startX becomes 3 + 4 = 7.
        lastEntry?.let {
            startX -= 1
            // On entering a 59999 period, a top-height point at the previous last x is prepended
            // so the band starts right where the prior period ended.
            if (ppg.periodResult == 59999){
                lPeriodValue.add(0,Entry(it.x, ((maxPeriodValue + zVal) * 2).toFloat(),it.data))
            }else if (lastPeriodResult == 59999){
                lPeriodValue.forEach {
                    it.x = it.x - 1
                }
            } else {
                lPeriodValue.add(0,it)

            }
        }
        lastPeriodResult = ppg.periodResult
        // lastEntry and lastPeriodResult carry this period's end into the next iteration's join.
        lastEntry = lPeriodValue.last()
        startX +=lPeriodValue.size
        // 设置 PeriodValue
        val lds = LineDataSet(lPeriodValue, "set$startX")
        setPpgStyle(lds,context,ppg.periodResult)
        sets.add(lds)
    }

    // The right axis top equals the height of the 59999 band, so that band touches the upper edge.
    // ppgList is non-empty here, so hrMax is never null, and the left axis gets 5 of headroom
    // above the largest hr.
    lineChart.axisRight.axisMaximum = (maxPeriodValue + zVal).toFloat() * 2
    val hrMax = ppgList.maxOfOrNull { it.hr }
    lineChart.axisLeft.axisMaximum = (hrMax!!).toFloat() + 5f
    // 创建LineData对象 属于LineChart
    val data = LineData(sets.toList())
    // 添加数据
    lineChart.data = data
    lineChart.xAxis.valueFormatter = PPGValueFormatterWithFrequency(frequency, startSecond)
    lineChart.animateY(1000)
    // 刷新图表
    lineChart.notifyDataSetChanged()
    lineChart.invalidate()
}

/**
 * Heart-rate points are drawn as circles on a smooth curve with no fill, bound to the left axis
 * and not highlightable.
 */
private fun setHrStyle(dataSet: LineDataSet) {
    //隐藏每个点上方数值
    dataSet.setDrawValues(false)
    dataSet.setDrawCircles(true)
    dataSet.setDrawCircleHole(true)
    dataSet.setDrawFilled(false)
    dataSet.axisDependency = YAxis.AxisDependency.LEFT
    dataSet.isHighlightEnabled = false
    dataSet.circleHoleColor = forColor(R.color.windowBg_1)
    dataSet.setCircleColor(forColor(R.color.label_normal))
    dataSet.color = forColor(R.color.label_normal)
    dataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
}

/**
 * Waveform sets are filled smooth curves on the right axis, with no circles. 59999 is checked
 * first and gets its own fixed colour and shape. The next branches match single codes or inclusive
 * gradeCode ranges between two enum members, and any other code falls back to the NORMAL green
 * look.
 */
private fun setPpgStyle(dataSet: LineDataSet,context: Context,periodResult:Int) {
    //隐藏每个点上方数值
    dataSet.setDrawValues(false)
    dataSet.setDrawCircles(false)
    dataSet.setDrawCircleHole(false)
    dataSet.setDrawFilled(true)
    dataSet.axisDependency = YAxis.AxisDependency.RIGHT
    dataSet.isHighlightEnabled = false
    dataSet.mode = LineDataSet.Mode.CUBIC_BEZIER

    val style = when {
        periodResult == 59999 -> Pair(Color.parseColor("#FFE6E6E6") ,R.drawable.shape_ppg_unuseful_bg)
        periodResult == HeartGradeEnum.NORMAL.gradeCode -> Pair(forColor(R.color.label_normal),R.drawable.gradient_ppg_status_green_bg)
        periodResult == HeartGradeEnum.IRREGULAR.gradeCode -> Pair(forColor(R.color.label_1),R.drawable.gradient_ppg_status_purple_bg)
        // A range a..b is empty when a > b, so these range branches depend on how the enum orders
        // its gradeCode values.
        periodResult in HeartGradeEnum.HIGH_RATE.gradeCode..HeartGradeEnum.LOW_RATE.gradeCode -> Pair(forColor(R.color.label_4),R.drawable.gradient_ppg_status_yellow_bg)
        periodResult in HeartGradeEnum.PREMATURE_BEATS_HIGH.gradeCode..HeartGradeEnum.PREMATURE_BEATS_MED.gradeCode -> Pair(forColor(R.color.label_warning),R.drawable.gradient_ppg_status_orange_bg)
        periodResult in HeartGradeEnum.AF.gradeCode..HeartGradeEnum.AF_HIGH.gradeCode -> Pair(forColor(R.color.label_error),R.drawable.gradient_ppg_status_deep_red_bg)
        else -> Pair(forColor(R.color.label_normal),R.drawable.gradient_ppg_status_green_bg)
    }
    dataSet.color = style.first
    dataSet.fillDrawable = ContextCompat.getDrawable(context,style.second)
}
//home page ppg pie chart
fun setHomePPgPieChartStyle(context: Context, pieChart: PieChart) {
    // Starts from the shared pie style, then removes the centre text, legend and translucent ring
    // and shrinks the offsets to 1, so the pie fills nearly the whole view.
    setPpgPieChartStyle(context, pieChart)
    pieChart.setDrawCenterText(false)//设置绘制中间文字
    //设置饼图偏移量
    pieChart.setExtraOffsets(1f, 1f, 1f, 1f)
    pieChart.legend.isEnabled = false
    pieChart.transparentCircleRadius = 0f
}

/**
 * When every entry's y is 0, or the list is empty (all returns true for an empty list),
 * buildEmptyChart is called instead. Otherwise the two colours are applied to slices in entry
 * order and repeat after two.
 */
fun fillHomePPgPieChartData(
    list: List<PieEntry>,
    pieChart: PieChart
) {
    val isEmpty = list.all { it.y == 0f }
    if (isEmpty) {
        buildEmptyChart(pieChart)
        return
    }

    val dataSet: PieDataSet = PieDataSet(list, "")
    dataSet.colors = arrayListOf(forColor(R.color.label_normal), forColor(R.color.label_error))
    dataSet.setDrawValues(false)
    val pieData = PieData(dataSet)
    pieChart.data = pieData
    pieChart.legend.isEnabled = false
    pieChart.notifyDataSetChanged()
    pieChart.invalidate()
}
