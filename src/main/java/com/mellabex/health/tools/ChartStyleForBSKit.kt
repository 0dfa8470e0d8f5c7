/*
 * Configures MPAndroidChart scatter and pie charts for blood sugar screens and fills them from
 * entity data. The style functions are meant to be applied once; the fill functions rebuild the
 * data on each call. The scatter fill sorts records by time, maps each one to an x position within
 * a week, month or year and to a grade icon, then wraps the points in the dataset from
 * initScatterDataSet. The pie fill builds normal, low and high slices whose order must match the
 * color list. Empty input in either fill clears the chart so its no-data text shows.
 */
package com.mellabex.health.tools

import android.content.Context

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.NestedScrollView

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.entity.BloodSugar
import com.mellabex.health.entity.BsSummary
import com.mellabex.health.entity.EnumBSRaging

import java.util.ArrayList
import java.util.Calendar

/**
 * 血糖多日数据展示图表样式配置
 */
fun setBloodSugarMultiDaysChartStyle(
    context: Context, scatterChart: ScatterChart, scrollView: NestedScrollView
) {
    /**
     * 设置整个Chart的样式
     */
    scatterChart.setDrawGridBackground(false)
    scatterChart.description.isEnabled = false
    scatterChart.setDrawBorders(false)
    // Only the right axis is shown, which is why initScatterDataSet binds the dataset to the RIGHT
    // axis.
    scatterChart.axisRight.isEnabled = true
    scatterChart.axisLeft.isEnabled = false
    scatterChart.axisRight.gridColor = ResKit.forAttrColor(context, R.attr.divider_1)
    scatterChart.axisRight.gridLineWidth = 0.5f

    scatterChart.setTouchEnabled(true)
    scatterChart.isDragEnabled = true
    // Zoom is horizontal only, so the fixed 0 to 16 vertical range set below stays in place.
    scatterChart.isScaleXEnabled = true
    scatterChart.isScaleYEnabled = false
    scatterChart.legend.isEnabled = false
    scatterChart.setNoDataTextColor(
        ResKit.forAttrColor(context, R.attr.colorPrimary)) //自定义颜色
    scatterChart.setNoDataText(forString(R.string.no_data))

    /**
     * 设置 XAxis
     */
    scatterChart.xAxis.apply {
        setDrawAxisLine(false)
        setDrawGridLines(false)
        position = XAxis.XAxisPosition.BOTTOM
        textColor = ResKit.forAttrColor(context, R.attr.text_4)
        setCenterAxisLabels(false)
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_1)
        // A granularity of 1 keeps labels on whole steps, matching the integer day or month
        // indices used as x positions.
        granularity = 1f
        // The x axis starts at 0 because positions are zero-based; its maximum is set per period
        // in the fill function.
        axisMinimum = 0f
        setAvoidFirstLastClipping(false)
    }

    /**
     * 设置 YAxis
     */
    scatterChart.axisRight.apply {
        granularity = 1f
        valueFormatter = LargeValueFormatter()
        setDrawAxisLine(false)
        setDrawGridLines(true)
        setDrawZeroLine(true)
        enableGridDashedLine(10f, 5f, 10f)
        spaceTop = 20f
        spaceBottom = 20f

        // The y range is fixed at 0 to 16 with 4 labels, rather than following the data.
        axisMinimum = 0f
        axisMaximum = 16f
        labelCount = 4
        axisLineColor = ResKit.forAttrColor(context, R.attr.text_4)
        zeroLineColor = ResKit.forAttrColor(context, R.attr.text_1)
        textColor = ResKit.forAttrColor(context, R.attr.text_4)
    }

    /**
     * 处理图表与 NestedScrollView 之间的滚动冲突
     */
    scatterChart.resolveScrollConflict(scrollView)
}

/**
 * 为血糖多日数据展示图表填充数据
 * @param calendar 当前时间
 * @param type 数据类型：7 为周，30 为月，其余为年
 */
fun fillBloodSugarMultiDaysChartData(
    context: Context,
    calendar: Calendar,
    type: Int,
    dataArray: MutableList<BloodSugar>,
    scatterChart: ScatterChart
) {
    // Empty input clears the data, then notifies and redraws, so the no-data text replaces any
    // stale points.
    if (dataArray.isEmpty()) {
        scatterChart.data = null
        scatterChart.apply {
            notifyDataSetChanged()
            invalidate()
        }
        return
    }

    scatterChart.apply {
        // Resets zoom and drag tracking so a newly loaded period starts at full view.
        fitScreen()
        resetTracking()
    }
    // getMaximum gives the largest possible value of the field, not the value for the current
    // month: type 7 gives 7 - 1 = 6, type 30 gives 31 - 1 = 30 even in a 30-day month, and any
    // other type gives MONTH's maximum 11, which is already zero-based. Adding 0F turns the Int
    // into a Float.
    val maxXAxisMin = (
            when (type) {
                7 -> calendar.getMaximum(Calendar.DAY_OF_WEEK) - 1
                30 -> calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1 // 最小从 0 开始计数
                else -> calendar.getMaximum(Calendar.MONTH)
            }
                    + 0F
            )
    scatterChart.xAxis.axisMaximum = maxXAxisMin
    // The formatter is chosen by the same type switch as the x positions below; the two must agree
    // or labels will not match the points.
    scatterChart.xAxis.valueFormatter = when (type) {
        7 -> WeekDayValueFormatter()
        30 -> MonthDayValueFormatter(calendar)
        else -> YearMonthValueFormatter()
    }

    val yValues = ArrayList<Entry>()
    // 偏低、正常、偏高三种数据点图标
    val drawableLow = AppCompatResources.getDrawable(context, R.drawable.ic_low_bs_dot)
    val drawableNormal = AppCompatResources.getDrawable(context, R.drawable.ic_normal_bs_dot)
    val drawableHigh = AppCompatResources.getDrawable(context, R.drawable.ic_high_bs_dot)

    // Sorting in place reorders the caller's list, and it keeps x values ascending in the order
    // the entries are added.
    if (dataArray.size > 1) {
        dataArray.sortWith(compareBy {
            it.recordTime
        })
    }
    dataArray.forEach {
        val xValuePosition: Float = when (type) {
            // The week and month helpers give integers that are converted to Float, while the year
            // helper already returns a Float.
            7 -> timeInMillisInWeekPosition(it.recordTime).toFloat()
            30 -> timeInMillisInMonthPosition(it.recordTime).toFloat()
            else -> timeInMillisInBloodSugarYearPosition(it.recordTime)
        }
        // Each entry carries the GHb value as y, an icon chosen by grade, and the record itself as
        // its data.
        yValues += Entry(
            xValuePosition,
            it.ghb.toFloat(),
            when (it.gradeCode) {
                // Any grade code other than LOW or NORMAL, including unrecognised ones, gets the
                // high icon.
                EnumBSRaging.LOW.gradeCode -> drawableLow
                EnumBSRaging.NORMAL.gradeCode -> drawableNormal
                else -> drawableHigh
            },
            it
        )
    }

    val dataSets: ArrayList<IScatterDataSet> = arrayListOf()
    val scatterDataSet = initScatterDataSet(context, yValues)
    dataSets += scatterDataSet
    // All points go into one dataset, so a single color and highlight setting applies to every
    // point.
    scatterChart.data = ScatterData(dataSets)
    scatterChart.invalidate() // 刷新视图
}

/**
 * 血糖饼状图样式
 * - [isGHb] 参数可控制当前图表是否用来显示糖化血红蛋白比例分布
 *           false:只显示血糖测量比例分布
 */
fun setBloodSugarPieChartStyle(context: Context, pieChart: PieChart, isGHb: Boolean = false) {
    /*** 设置饼图组件样式 ***/
    pieChart.run {
        // Percent mode scales slices to their share of the total; the numbers themselves are
        // hidden later by setDrawValues(false).
        setUsePercentValues(true) // 使用百分比
        setDrawEntryLabels(false) // 不绘制标签
        setDrawCenterText(true) // 显示饼图中心的文字
        // The glycated haemoglobin variant uses smaller center text than the blood sugar variant.
        setCenterTextSize(if (isGHb) 10F else 14F)
        centerTextRadiusPercent = 80f // 用于控制显示饼图中心的文字的范围
        setCenterTextColor(ResKit.forAttrColor(context, R.attr.text_1))
        centerText = if (isGHb) forString(R.string.ghb_measurement_ratio) else
            forString(R.string.bs_measurement_ratio)
        isDrawHoleEnabled = true // 绘制饼图中间圆洞
        holeRadius = 65f // 洞半径
        // With the hole at 65 and the translucent circle at 75 percent of the radius, a band of
        // about 10 percent is drawn semi-transparent around the hole.
        transparentCircleRadius = 75f // 来设置透明圆弧（半透明小圈）半径
        description.isEnabled = false
        rotationAngle = 0f
        isRotationEnabled = false // 禁止旋转
        isHighlightPerTapEnabled = false // 不突出显示点击的块
        setNoDataTextColor(ResKit.forAttrColor(context, R.attr.colorPrimary))
        setNoDataText(forString(R.string.no_data))
        setHoleColor(ResKit.forAttrColor(context, R.attr.windowBg_1))
        // 额外偏移量：左、上、右、下
        setExtraOffsets(5F, 5F, 90F, 5F)
    }
    pieChart.legend.apply {
        verticalAlignment = Legend.LegendVerticalAlignment.CENTER
        horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        orientation = Legend.LegendOrientation.VERTICAL
        setDrawInside(true)
        textSize = 14f
        textColor = ResKit.forAttrColor(context, R.attr.text_1)
        form = Legend.LegendForm.CIRCLE
        formSize = 12f
        isWordWrapEnabled = true
        yEntrySpace = 5F // 竖直方向元素间距
        yOffset = -10F
        xOffset = 25F
    }
}

/**
 * 为血糖饼状图填充数据
 */
fun fillBloodSugarPieChartData(bsSum: BsSummary, pieChart: PieChart) {
    /*** 设置饼图数据 ***/
    val yValues = ArrayList<PieEntry>()
    // 多日血糖分析 - 汇总面板 - 测量比例
    val sumCount = bsSum.bsNormal + bsSum.bsLow + bsSum.bsHigh
    // A total of zero or less clears the chart instead of drawing an empty pie; for example, 6
    // normal, 2 low and 2 high give a total of 10 and slices of 60, 20 and 20 percent.
    if (sumCount <= 0) {
        pieChart.data = null
        pieChart.notifyDataSetChanged()
        pieChart.invalidate()
        return // 没有数据直接不填充饼图
    }
    val bsNormalLabel = "${forString(R.string.normal)}: " +
            "${bsSum.bsNormal}${forString(R.string.times)}"
    val bsLowLabel = "${forString(R.string.too_low)}: " +
            "${bsSum.bsLow}${forString(R.string.times)}"
    val bsHighLabel = "${forString(R.string.too_high)}: " +
            "${bsSum.bsHigh}${forString(R.string.times)}"
    // Entries are added in the order normal, low, high, which the color list below relies on.
    yValues.add(PieEntry(bsSum.bsNormal.toFloat(), bsNormalLabel))
    yValues.add(PieEntry(bsSum.bsLow.toFloat(), bsLowLabel))
    yValues.add(PieEntry(bsSum.bsHigh.toFloat(), bsHighLabel))

    // The dataset label is empty; each slice's legend text comes from its own entry label.
    PieDataSet(yValues, "").run {
        setDrawIcons(false)
        sliceSpace = 0F // 设置 pieDataSet 内每个饼状图之间的间距
        /**
         * 添加颜色 注意：数组引用的颜色表必须按照数据在数据集中的顺序排列
         */
        colors = arrayListOf(
            forColor(R.color.label_normal), // 饼块颜色1 - 数据1
            forColor(R.color.label_4), // 饼块颜色2 - 数据2
            forColor(R.color.label_3)  // 饼块颜色3 - 数据3
        )
        val data = PieData(this).apply {
            setDrawValues(false) // 不绘制数值
        }
        pieChart.run {
            // The slices animate in vertically over 1000 ms with ease-in-out.
            animateY(1000, Easing.EaseInOutQuad) // Y 轴方向显示动画
            this.data = data
            // Clearing highlights stops a selection from a previous dataset from carrying over to
            // the new data.
            highlightValues(null)
            invalidate()
        }
    }
}

/**
 * 通过数据集合实例化Scatter数据集
 */
private fun initScatterDataSet(
    context: Context, entryList: ArrayList<Entry>
) = ScatterDataSet(entryList, "blood sugar").apply {
    // The dataset must follow the right axis because the left axis is disabled in the style
    // function.
    axisDependency = YAxis.AxisDependency.RIGHT // 设置其跟随右侧Axis
    setDrawHighlightIndicators(true)   // 启用十字选择线
    // Only the vertical highlight line is drawn, marking the selected time position.
    setDrawHorizontalHighlightIndicator(false)   // 不显示水平十字线
    highLightColor = ResKit.forAttrColor(context, R.attr.text_4)
    highlightLineWidth = 0.5f
    setDrawValues(false) // 不显示点位上方的数值
}
