/*
 * Binds home-screen health cards into recycled list items. For each CardModuleX, fillContent sets
 * the name and date, shows an enlarged value with a coloured suffix, and loads a cover image. It
 * then dispatches on cardType to one builder, which puts a visual into the item's chart frame. The
 * builders share view instances held by the adapter: one line chart per chart card type, and one
 * indicator bar, progress line or sleep bar per card kind. These are created on first use and
 * moved into whichever holder is being bound, after clearing their previous parent. Order matters:
 * fillContent empties the frame and hides the label first, and a builder may then reveal the label
 * or overwrite the content text.
 */
package com.mellabex.health.module.home.main.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.github.mikephil.charting.charts.LineChart
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.round
import com.liys.view.LineProView
import com.mellabex.health.R
import com.mellabex.health.entity.BasicSleep
import com.mellabex.health.entity.CardModuleX
import com.mellabex.health.entity.EnumBFRaging
import com.mellabex.health.entity.EnumBPRaging
import com.mellabex.health.entity.EnumBSRaging
import com.mellabex.health.entity.EnumSpo2hRaging
import com.mellabex.health.entity.EnumTempRaging
import com.mellabex.health.image.ImageKit
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.setHomeHeartChartStyle
import com.mellabex.health.tools.setHomeWeightChartStyle
import com.mellabex.health.tools.fillHomeHeartChartData
import com.mellabex.health.tools.fillHomeWeightChartData
import com.mellabex.health.view.SleepBar
import com.mellabex.health.view.StepIndicatorBar

import java.util.Calendar

/**
 * Every position inflates the same item layout, so the per-type look comes only from what
 * fillContent and the builders put into it.
 */
class HomeCardAdapter(context: Context) : ListAdapter<CardModuleX>(context, null) {

    /**
     * Created on first heart card and then kept and restyled never again; each bind detaches it
     * from the frame it sat in before.
     */
    private var heartChart: LineChart? = null
    private var weightChart: LineChart? = null

    private val date by lazy { TimeKit.toPatternString(System.currentTimeMillis(), "MM/dd") }
    /**
     * Each bar is a single instance reused by every holder of its card type, so binding a card
     * moves the bar out of any other item showing it.
     */
    private val tempBar by lazy { StepIndicatorBar(context) }
    private val bsBar by lazy { StepIndicatorBar(context) }
    private val bfBar by lazy { StepIndicatorBar(context) }
    private val bpBar by lazy { StepIndicatorBar(context) }
    private val spo2Bar by lazy { StepIndicatorBar(context) }
    private val sportProgressBar by lazy { LineProView(context) }
    private val sleepBar by lazy { SleepBar(context) }

    /**
     * This single params object is shared by all indicator bars. Changing a field
     * on it changes it for every view that holds it.
     */
    private val centerLayoutParams by lazy { buildCenterTop20LayoutParams() }

    private val placeholderImgMap = hashMapOf(
        "Heart" to R.mipmap.img_heart,
        "Weight" to R.mipmap.img_weight,
        "Temperature" to R.mipmap.img_temp,
        "BloodLipids" to R.mipmap.img_bf,
        "BloodSugar" to R.mipmap.img_bs,
        "BloodPressure" to R.mipmap.img_bp,
        "SpO2" to R.mipmap.img_spo2h,
        "Exercise" to R.mipmap.img_sport,
        "Sleep" to R.mipmap.img_sleep,
    )

    /**
     * The type argument is ignored; all cards share one layout.
     */
    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_home_health_card
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: CardModuleX) {

        // Holders are recycled, so the frame may still hold a chart or bar from the card
        // previously bound here.
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).removeAllViews()

        holder.containerView!!.findViewById<TextView>(R.id.itemName).text = entity.cardName
        // With no cardData or no recordTime the date text becomes null and the old date is
        // cleared.
        holder.containerView!!.findViewById<TextView>(R.id.itemDate).text =
            entity.cardData?.recordTime?.let { TimeKit.toPatternString(it, "MM/dd") }

        val itemLabel = holder.containerView!!.findViewById<View>(R.id.itemLabel)
        // Hidden by default; builders that call setItemLabelStyle or set a kcal label decide
        // whether it reappears.
        UIKit.gone(itemLabel)

        // Blood lipid cards show value1 rounded to one decimal from cardData; all other types show
        // the card's own value.
        val chartValue = if (entity.cardType == "BloodLipids") {
            entity.cardData?.value1?.round(1)
        } else {
            entity.value
        }
        // Example: value "72" with suffix "bpm" enlarges chars 0 to 2 by 1.5x and colours chars 2
        // to 5 with text_4; a null suffix appends nothing.
        holder.containerView!!.findViewById<TextView>(R.id.content).text = chartValue?.let {
            val spSb = SpannableStringBuilder()
            val valueStart = spSb.length
            spSb.append(it)
            spSb.setSpan(RelativeSizeSpan(1.5f), valueStart, spSb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            val suffixColor = ResKit.forAttrColor(context, R.attr.text_4)
            val suffixStart = spSb.length
            spSb.append(entity.valueSuffix ?: "")
            spSb.setSpan(ForegroundColorSpan(suffixColor), suffixStart, spSb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // Copies the builder into an immutable spanned text before handing it to the TextView.
            SpannedString(spSb)
        }
        ImageKit.with(context).load(entity.cardImg)
            .into(holder.containerView?.findViewById<ImageView>(R.id.placeholderImg)!!)

        // With no value the cover image stands in for the chart; with a value the image is hidden.
        holder.containerView!!.findViewById<View>(R.id.placeholderImg).visibility =
            if (chartValue.isNullOrEmpty()) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the frame's space so the card height stays the same
        // with or without data.
        holder.containerView!!.findViewById<View>(R.id.itemChartLayout).visibility =
            if (chartValue.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        // When none of the three data sources is present, no builder runs and the card keeps only
        // name, date and image.
        if (entity.value == null && entity.data == null && entity.cardData?.data == null) return

        // Any cardType not listed here leaves the chart frame empty.
        when (entity.cardType) {
            "Heart" -> buildHeartCard(holder, entity)
            "Weight" -> buildWeightCard(holder, entity)
            "Temperature" -> buildTempCard(holder, entity)
            "BloodLipids" -> buildBfCard(holder, entity)
            "BloodSugar" -> buildBsCard(holder, entity)
            "BloodPressure" -> buildBpCard(holder, entity)
            "SpO2" -> buildSpo2hCard(holder, entity)
            "Exercise" -> buildSportCard(holder, entity)
            "Sleep" -> buildSleepCard(holder, entity)
        }
    }

    /**
     * 睡眠卡片-睡眠条
     */
    private fun buildSleepCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        // The list is sorted in place, so the entity's own list order changes after binding.
        val sleepListVo = entity.sleepListVo
        if (sleepListVo.isNullOrEmpty()) return
        if (sleepListVo.size > 1) sleepListVo.sortBy { it.sleepDown }
        var sleepLine = ""
        var preSleep: BasicSleep? = null
        // Segments with an empty sleepLine are skipped and do not become preSleep, so gaps are
        // measured between non-empty segments only.
        sleepListVo.forEach { sleep ->
            if (!sleep.sleepLine.isNullOrEmpty()) {
                // preSleep is a var captured by the lambda, so it cannot be smart-cast and needs
                // the non-null assertions.
                if (preSleep != null) {
                    // 两段睡眠之间的间隔按分钟用 "2" 填充
                    if (preSleep!!.sleepDown > 0L && preSleep!!.sleepUp > 0L
                        && sleep.sleepUp > 0L && sleep.sleepDown > preSleep!!.sleepUp
                    ) {
                        // Times are in milliseconds; the gap is truncated to whole minutes.
                        // Example: a 150000 ms gap gives 2 minutes and appends "22".
                        val span = sleep.sleepDown - preSleep!!.sleepUp
                        val mins = (span / 60000).toInt()
                        val fillVal = StringBuilder().apply {
                            repeat(mins) { append("2") }
                        }.toString()
                        sleepLine += fillVal
                    }
                }
                sleepLine += sleep.sleepLine.orEmpty()
                preSleep = sleep
            }
        }
        // Start and end come from the first and last entries of the sorted list, including
        // segments skipped above.
        val sleepDown = sleepListVo.first().sleepDown
        val sleepUp = sleepListVo.last().sleepUp
        // Total minutes default to 60.0 when cardData or value1 is missing. Example: 450.0 gives 7
        // hours and 30.0 minutes.
        val sumMin = entity.cardData?.value1 ?: 60.0
        val hours = (sumMin / 60.0).toInt()
        // The remainder stays a Double and is truncated on display, so 59.5 shows as 59 minutes.
        val mins = sumMin % 60.0

        // 数字放大显示，单位使用次要文字颜色
        fun SpannableStringBuilder.appendFormat(value: Int, unit: String) {
            val valueStart = length
            append(value.toString())
            setSpan(RelativeSizeSpan(1.5f), valueStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            val unitColor = ResKit.forAttrColor(context, R.attr.text_4)
            val unitStart = length
            append(unit)
            setSpan(ForegroundColorSpan(unitColor), unitStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Overwrites the content set in fillContent. A zero part is omitted, so 420.0 shows only
        // hours, and 0.0 leaves the text empty.
        holder.containerView!!.findViewById<TextView>(R.id.content).text = SpannableStringBuilder().also {
            if (hours > 0) it.appendFormat(hours.toInt(), R.string.hrs.forString())
            if (mins > 0) it.appendFormat(mins.toInt(), R.string.mins.forString())
        }.let { SpannedString(it) }

        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }

        (sleepBar.parent as? ViewGroup)?.removeAllViews()
        // The line above clears every child of the bar's previous parent frame, not just the bar,
        // before it is reused here.
        sleepBar.setSleepCurve(sleepLine, sleepDown, sleepUp)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(sleepBar)
        // Full width, 40 dp high, pinned to the bottom of the frame; applied after addView,
        // replacing the frame's default params.
        FrameLayout.LayoutParams(-1, UIKit.dp2px(context, 40))
            .also { it.gravity = Gravity.BOTTOM }
            .let { sleepBar.layoutParams = it }
    }

    /**
     * 运动卡片-步数进度条
     */
    private fun buildSportCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        // Missing totals or targets end the build with the label still hidden and the frame empty.
        val totalStep = entity.cardData?.sportStatisticVo?.totalStep ?: return
        val targetStep = entity.cardData?.sportStatisticVo?.targetStep ?: return

        holder.containerView!!.findViewById<View>(R.id.itemLabel).apply {
            // The kcal label shows only for positive value2, although the text below is still set
            // for zero or negative values.
            visibility = if ((entity.cardData?.value2 ?: 0.0) > 0) View.VISIBLE else View.GONE
        }

        entity.cardData?.value2?.let { value ->
            holder.containerView!!.findViewById<TextView>(R.id.itemLabel).backgroundTintList =
                ColorStateList.valueOf(ResKit.forAttrColor(context, R.attr.windowBg_1))
            holder.containerView!!.findViewById<TextView>(R.id.itemLabel)
                .setTextColor(ResKit.forAttrColor(context, R.attr.text_4))

            // Above 1000 the value is shown in whole thousands, so 2500.0 gives "2" plus the k_cal
            // text, while 850.0 gives "850.0" plus the cal text.
            val kcalLabel = if (value > 1000) (value / 1000).toInt()
                .toString() + R.string.k_cal.forString() else "$value" + R.string.cal.forString()
            holder.containerView!!.findViewById<TextView>(R.id.itemLabel).text = kcalLabel
        }

        (sportProgressBar.parent as? ViewGroup)?.removeAllViews()
        sportProgressBar.apply {
            progressBgPaint.color = R.color.label_unknown_bg.forColor()
            progressPaint.color = R.color.label_normal.forColor()
            progressRadius = 15f
            // The progress line is scaled against the step target; progress is the total steps
            // taken.
            maxProgress = targetStep
            progress = totalStep
        }
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout)
            .addView(sportProgressBar)
        // Uses a fresh params object, not the shared centerLayoutParams, because the next line
        // changes its height, which would otherwise resize every indicator bar.
        sportProgressBar.layoutParams = buildCenterTop20LayoutParams()
        sportProgressBar.layoutParams.height = UIKit.dp2px(context, 10)
    }

    /**
     * 心率卡片-折线图
     */
    private fun buildHeartCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        val heartListVo = entity.hrListVo
        // No readings means no label and no chart, though the frame stays visible if fillContent
        // found a value.
        if (heartListVo.isNullOrEmpty()) return
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }
        // Style is applied only when the chart is first created; later binds only refill data.
        val heartChart = heartChart ?: LineChart(context).also {
            this.heartChart = it
            setHomeHeartChartStyle(context, it)
        }
        (heartChart.parent as? ViewGroup)?.removeAllViews()
        val calendar = Calendar.getInstance()
        // The calendar is seeded from the first reading's time, as given, without sorting the
        // list.
        calendar.timeInMillis = heartListVo.first().recordTime
        fillHomeHeartChartData(calendar, heartListVo, context, heartChart)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(heartChart)
    }

    /**
     * 体温卡片-高低条
     */
    private fun buildTempCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }
        (tempBar.parent as? ViewGroup)?.removeAllViews()
        // Maps the grade to a bar segment: LOW 0, NORMAL 1, any code from HIGH1 through HIGH4
        // inclusive 2, anything else -1.
        val gradeCode = entity.cardData?.gradeCode
        val gradeIndex = when {
            gradeCode == EnumTempRaging.LOW.gradeCode -> 0
            gradeCode == EnumTempRaging.NORMAL.gradeCode -> 1
            gradeCode in EnumTempRaging.HIGH1.gradeCode..EnumTempRaging.HIGH4.gradeCode -> 2
            else -> -1
        }
        tempBar.setBarList(StepIndicatorBar.tempBarList, gradeIndex)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(tempBar)
        // Shares centerLayoutParams with the other indicator bars.
        tempBar.layoutParams = centerLayoutParams
    }

    /**
     * 血糖卡片-高低条
     */
    private fun buildBsCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }
        (bsBar.parent as? ViewGroup)?.removeAllViews()
        val gradeCode = entity.cardData?.gradeCode
        val gradeIndex = when {
            gradeCode == EnumBSRaging.LOW.gradeCode -> 0
            gradeCode == EnumBSRaging.NORMAL.gradeCode -> 1
            // Every code between HIGH_LITTLE and HIGH_EXTREME inclusive counts as high and maps to
            // segment 2.
            gradeCode in EnumBSRaging.HIGH_LITTLE.gradeCode..EnumBSRaging.HIGH_EXTREME.gradeCode -> 2
            else -> -1
        }
        bsBar.setBarList(StepIndicatorBar.bsBarList, gradeIndex)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(bsBar)
        bsBar.layoutParams = centerLayoutParams
    }

    /**
     * 血脂卡片-高低条
     */
    private fun buildBfCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }
        // Replaces the analyse text set by setItemLabelStyle with the label of the first
        // EnumBFRaging whose code matches; with no match the text becomes null, while visibility
        // still follows healthStatusColor.
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).text =
            EnumBFRaging.values().firstOrNull {
                entity.cardData?.let { data -> it.gradeCode == data.gradeCode } == true
            }?.labelRes?.forString()
        (bfBar.parent as? ViewGroup)?.removeAllViews()
        val gradeCode = entity.cardData?.gradeCode
        // Lipid indices start at 1: NORMAL 1, MIDDLE 2, HIGH or EXTREME 3, anything else -1.
        val gradeIndex = when {
            gradeCode == EnumBFRaging.NORMAL.gradeCode -> 1
            gradeCode == EnumBFRaging.MIDDLE.gradeCode -> 2
            gradeCode == EnumBFRaging.HIGH.gradeCode || gradeCode == EnumBFRaging.EXTREME.gradeCode -> 3
            else -> -1
        }
        bfBar.setBarList(StepIndicatorBar.bfBarList, gradeIndex)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(bfBar)
        bfBar.layoutParams = centerLayoutParams
    }

    /**
     * 血压卡片-高低条
     */
    private fun buildBpCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        val list = entity.bpListVo
        // The list only gates the build; the bar itself is driven by the grade code alone.
        if (list.isNullOrEmpty()) return
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }
        (bpBar.parent as? ViewGroup)?.removeAllViews()
        val gradeCode = entity.cardData?.gradeCode
        // Six segments: LOW 0, NORMAL and GOOD both 1, NORMAL_HIGH 2, then levels 1 to 3 of high
        // at 3 to 5, and -1 otherwise.
        val gradeIndex = when {
            gradeCode == EnumBPRaging.LOW.gradeCode -> 0
            gradeCode == EnumBPRaging.NORMAL.gradeCode || gradeCode == EnumBPRaging.GOOD.gradeCode -> 1
            gradeCode == EnumBPRaging.NORMAL_HIGH.gradeCode -> 2
            gradeCode == EnumBPRaging.HIGH_LEVEL1.gradeCode -> 3
            gradeCode == EnumBPRaging.HIGH_LEVEL2.gradeCode -> 4
            gradeCode == EnumBPRaging.HIGH_LEVEL3.gradeCode -> 5
            else -> -1
        }
        bpBar.setBarList(StepIndicatorBar.bpBarList, gradeIndex)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(bpBar)
        bpBar.layoutParams = centerLayoutParams
    }

    /**
     * 血氧卡片-高低条
     */
    private fun buildSpo2hCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        val list = entity.spo2hListVo
        if (list.isNullOrEmpty()) return
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }
        (spo2Bar.parent as? ViewGroup)?.removeAllViews()
        val gradeCode = entity.cardData?.gradeCode
        // The order runs from worst to best: LOW_LEVEL2 and LOW_LEVEL3 give 0, LOW_LEVEL1 gives 1,
        // NORMAL or GOOD give 2.
        val gradeIndex = when {
            gradeCode == EnumSpo2hRaging.NORMAL.gradeCode || gradeCode == EnumSpo2hRaging.GOOD.gradeCode -> 2
            gradeCode == EnumSpo2hRaging.LOW_LEVEL1.gradeCode -> 1
            gradeCode == EnumSpo2hRaging.LOW_LEVEL2.gradeCode || gradeCode == EnumSpo2hRaging.LOW_LEVEL3.gradeCode -> 0
            else -> -1
        }
        spo2Bar.setBarList(StepIndicatorBar.spo2BarList, gradeIndex)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(spo2Bar)
        spo2Bar.layoutParams = centerLayoutParams
    }

    /**
     * 体重卡片-折线图
     */
    private fun buildWeightCard(holder: BaseRecyclerAdapter.Holder, entity: CardModuleX) {
        val weightVoList = entity.weightListVo
        if (weightVoList.isNullOrEmpty()) return
        holder.containerView!!.findViewById<TextView>(R.id.itemLabel).apply {
            setItemLabelStyle(this, entity)
        }
        val weightChart = weightChart ?: LineChart(context).also {
            this.weightChart = it
            setHomeWeightChartStyle(context, it)
        }
        (weightChart.parent as? ViewGroup)?.removeAllViews()
        val calendar = Calendar.getInstance()
        // Unlike the heart card, the calendar comes from the entity's recordTime, not from the
        // first reading.
        calendar.timeInMillis = entity.recordTime
        // Sorted in place by time before filling, so the entity's list stays sorted afterwards.
        if (weightVoList.size > 1) weightVoList.sortBy { it.recordTime }
        fillHomeWeightChartData(calendar, weightVoList, context, weightChart)
        holder.containerView!!.findViewById<FrameLayout>(R.id.itemChartLayout).addView(weightChart)
    }

    /**
     * Returns a new object on each call: match-parent width, wrap-content height, centred, with a
     * 20 dp top margin.
     */
    private fun buildCenterTop20LayoutParams(): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(-1, -2)
            .also { it.gravity = Gravity.CENTER }
            .also { it.setMargins(0, UIKit.dp2px(context, 20), 0, 0) }

    private fun setItemLabelStyle(view: TextView, entity: CardModuleX) {
        // Only healthStatusColor 1 gets the normal colours; any other value, 2 for example, gets
        // the error colours.
        val (textColor, bgColor) = if (entity.cardData?.healthStatusColor == 1) {
            R.color.label_normal to R.color.label_normal_bg
        } else {
            R.color.label_error to R.color.label_error_bg
        }
        view.text = entity.cardData?.analyseData
        // Null or 0 hides the label, so the error colours picked above are only seen for non-zero
        // codes other than 1.
        view.visibility = if ((entity.cardData?.healthStatusColor ?: 0) != 0) View.VISIBLE else View.GONE
        view.setTextColor(textColor.forColor())
        view.backgroundTintList = ColorStateList.valueOf(bgColor.forColor())
    }
}
