/*
 * Shows one family member's blood pressure over a day, week, month or year, with one tab and one
 * chart per period. Every tab keeps its own date in calList, and the tab's position picks that
 * date, its chart and the request's dateRange. loadSummaryInfo reloads the whole screen in order:
 * status card, abnormal and normal counts with the pie chart, chart data, control target, device
 * binding, and then the article list. Chart data goes through bpPackLiveData to an observer that
 * draws the visible chart and the latest reading. Tapping a chart point puts that reading in the
 * same info fields.
 */
package com.mellabex.health.module.data.bloodPressure

import android.content.Intent
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.BloodPressure
import com.mellabex.health.entity.BloodPressurePack
import com.mellabex.health.entity.ControlTarget
import com.mellabex.health.entity.GlucometerBind
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.checkMemberEquity
import com.mellabex.health.module.data.getControlTarget
import com.mellabex.health.module.data.getDayDiff
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getMonthDiff
import com.mellabex.health.module.data.getRagingSummaryAsync
import com.mellabex.health.module.data.getStrBySelect
import com.mellabex.health.module.data.getWeekDiff
import com.mellabex.health.module.data.nextBySelect
import com.mellabex.health.module.data.previousBySelect
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.data.bloodPressure.bioDevice.Bio4GDeviceActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.createScaleFontSpan
import com.mellabex.health.tools.fillBloodPressureChartData
import com.mellabex.health.tools.fillHeadPieChartData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import com.mellabex.health.tools.setBloodPressureDailyChartStyle
import com.mellabex.health.tools.setHeadEvaluatePieChartStyle
import com.mellabex.health.view.DoubleMarkerLineChart

import java.util.Calendar

import kotlin.math.roundToInt

import kotlinx.coroutines.Job

import rxhttp.tryAwait
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * Handles tab changes for the period switcher, and chart point selection for all four charts.
 */
class BloodPressureDataSummaryXtActivity : CommonActivity(), TabLayout.OnTabSelectedListener,
    OnChartValueSelectedListener {

    private lateinit var articleAdapter: ArticleAdapter

    /**
     * The four charts in tab order: day, week, month, year. A tab's position is also the index
     * into this list. Lazy, so the views are looked up only after the layout is set.
     */
    private val chartList by lazy {
        listOf(
            findViewById<DoubleMarkerLineChart>(R.id.bpDayChart),
            findViewById<DoubleMarkerLineChart>(R.id.bpWeekChart),
            findViewById<DoubleMarkerLineChart>(R.id.bpMonthChart),
            findViewById<DoubleMarkerLineChart>(R.id.bpYearChart)
        )
    }

    /**
     * One calendar per tab, same index as the tabs. Moving one tab's date leaves the others alone,
     * and each tab returns to its last viewed period. The previous, next and dialog handlers
     * change these calendars in place.
     */
    val calList = List(4) { Calendar.getInstance() }

    /**
     * Passed as the type argument of fillBloodPressureChartData for the tab at the same index.
     */
    private val calTypeList = listOf(1, 7, 30, 12)

    /**
     * Filled by loadBpChartData from a coroutine through postValue. The observer registered in
     * bindEvent consumes it on the main thread. A null value is treated the same as an empty list.
     */
    private val bpPackLiveData: MutableLiveData<BloodPressurePack> = MutableLiveData()

    /**
     * The first device binding returned by loadBioInfo, or null when there is none. Its state
     * decides the button label and where the evaluate button leads.
     */
    private var bioBpMonitor: GlucometerBind? = null

    override fun setViewLayout(): Int {
        return R.layout.activity_blood_pressure_data_summary_xt
    }

    override fun initialize() {
        setAppBarTitle(R.string.blood_pressure_health_dynamic)

        // Starts with no data. loadSummaryInfo fills it once and skips the request while it holds
        // items.
        articleAdapter = ArticleAdapter(null, this, R.layout.item_rv_article)
        val recyclerView: RecyclerView = findViewById(R.id.articleRecyclerView)
        recyclerView.adapter = articleAdapter

        val headPieChart = findViewById<PieChart>(R.id.headPieChart)
        headPieChart.setHeadEvaluatePieChartStyle()
        headPieChart.fillHeadPieChartData()

        // Every chart gets the same style and the scroll container, whether or not its tab is
        // visible yet.
        chartList.forEach {
            setBloodPressureDailyChartStyle(this, it, findViewById<NestedScrollView>(R.id.nestedScrollView))
        }

        // Shows the day-tab label from calList[0] with position 0, matching the first tab.
        findViewById<TextView>(R.id.selectedDate).text =
            getStrBySelect(calList[0], 0)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }

        findViewById<TextView>(R.id.headChartCenterButton).setOnClickListener {
            startActivity(Intent(this, InputBloodPressureActivity::class.java))
        }

        findViewById<ImageView>(R.id.appBarCalendar).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    BloodPressureDailyDataListActivity::class.java
                )
            )
        }

        findViewById<ImageView>(R.id.healthDesc).setOnClickListener {
            ShowWebActivity.loadUrl(
                this,
                "https://info.example/news/index.html?articleDuid=da9e297af9564ce8bec918626da2c906"
            )
        }

        findViewById<ImageView>(R.id.appBarShare).setOnClickListener {
            val currentPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Shares the date of the visible tab's calendar, so each period shares its own
            // selected date.
            shareHealthModule(this, "BloodPressure", calList[currentPosition].timeInMillis)
        }

        findViewById<TabLayout>(R.id.dateTabLayout).addOnTabSelectedListener(this)

        // Moves the current tab's calendar back one period in place, then refreshes the label and
        // reloads everything for the new range.
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            val currentPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            previousBySelect(calList[currentPosition], currentPosition)
            findViewById<TextView>(R.id.selectedDate).text =
                getStrBySelect(calList[currentPosition], currentPosition)
            loadSummaryInfo()
        }

        // Same as the previous button, but forward. loadBpChartData disables this button when the
        // current period is reached.
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            val currentPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            nextBySelect(calList[currentPosition], currentPosition)
            findViewById<TextView>(R.id.selectedDate).text =
                getStrBySelect(calList[currentPosition], currentPosition)
            loadSummaryInfo()
        }

        // The date picker opens only for the day, week and month tabs. On the year tab, tapping
        // the label does nothing.
        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            val currentPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            if (currentPosition < 3) {
                // Without a selected family member no dialog opens, because the dialog needs the
                // member id.
                val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener
                val calendar = com.haibin.calendarview.Calendar()
                calendar.year = TimeKit.getYear(calList[currentPosition])
                calendar.month = TimeKit.getMonth(calList[currentPosition]) + 1
                calendar.day = TimeKit.getDayOfMonth(calList[currentPosition])
                CalendarDialogFragment.newSelectedDateDialog("bp", selectedFamilyId, calendar) {
                    // For week and month tabs, the picked day only anchors the period. The label
                    // and requests then cover the week or month containing it.
                    calList[currentPosition].set(it.year, it.month - 1, it.day)
                    findViewById<TextView>(R.id.selectedDate).text =
                        getStrBySelect(calList[currentPosition], currentPosition)
                    loadSummaryInfo()
                }.show(supportFragmentManager, null)
            }
        }

        findViewById<TextView>(R.id.headEvaluateButton).setOnClickListener {
            // Only state 1 opens the info page for the bound device's imei. Any other state, or no
            // binding at all, opens the bind flow.
            if (bioBpMonitor?.state == 1) {
                Bio4GDeviceActivity.showInfo(this, bioBpMonitor?.imei)
            } else {
                Bio4GDeviceActivity.showBind(this)
            }
        }

        findViewById<ConstraintLayout>(R.id.bpLatestInfoLayout).setOnClickListener {
            // Runs in a lifecycle-bound coroutine because checkMemberEquity suspends. The detail
            // screen opens only when it returns true. The start and end millis of the current
            // tab's range go in as arg1 and arg2.
            rxLifeScope.launch {
                if (!checkMemberEquity(this@BloodPressureDataSummaryXtActivity, 33)) {
                    return@launch
                }
                val pair = getCurrentStartEnd()
                startActivity(
                    Intent(
                        this@BloodPressureDataSummaryXtActivity,
                        BloodPressureRagingDetailActivity::class.java
                    ).apply {
                        putExtra("arg1", pair.first)
                        putExtra("arg2", pair.second)
                    }
                )
            }
        }

        findViewById<TextView>(R.id.bpHisInfo1).setOnClickListener {
            startActivity(Intent(this, BloodPressureHisActivity::class.java))
        }

        findViewById<TextView>(R.id.bpHisInfo2).setOnClickListener {
            startActivity(Intent(this, BloodPressureHisActivity::class.java))
        }

        // Runs after each loadBpChartData posts a pack. An empty list shows the placeholder and
        // hides the card. Otherwise, it draws the current tab's chart and shows the last reading
        // in the list.
        bpPackLiveData.observe(this) {
            val bpList = it?.valueList ?: arrayListOf()
            findViewById<FrameLayout>(R.id.bpEmptyItem).isVisible = bpList.isEmpty()
            findViewById<ConstraintLayout>(R.id.bpSubModuleCard).isVisible = bpList.isNotEmpty()
            if (bpList.isEmpty()) {
                return@observe
            }
            val currentPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            val calendar = calList[currentPosition]
            val chart = chartList[currentPosition]
            val type = calTypeList[currentPosition]
            fillBloodPressureChartData(calendar, bpList, this, chart, type)
            onTouchInfo(bpList.lastOrNull())
        }

        // All four charts report selections to this activity, and onValueSelected fills the info
        // fields.
        chartList.forEach { it.setOnChartValueSelectedListener(this) }

        findViewById<View>(R.id.bpControlGoalLayout).setOnClickListener {
            ShowWebActivity.loadUrl(
                this,
                "https://info.example/news/index.html?articleDuid=97eab07c21ce42bb8daee208aef05aca"
            )
        }

        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }

        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val data = articleAdapter.getItem(position)
            // Type 0 opens an article by its duid, and type 1 loads its link with an article
            // title. Any other type, or a missing id or link, does nothing.
            if (data.contentType == 0 && !data.articleDuid.isNullOrEmpty()) {
                ShowWebActivity.showArticleByDuid(this, data.articleDuid!!)
                return@setOnItemClickBlock
            }
            if (data.contentType == 1 && !data.link.isNullOrEmpty()) {
                ShowWebActivity.loadUrl(this, data.link!!, R.string.article_detail.forString())
            }
        }
    }


    /**
     * Reloads every time the screen returns. This picks up readings entered or devices bound on
     * the screens opened from here.
     */
    override fun onResume() {
        super.onResume()
        loadSummaryInfo()
    }

    /**
     * The steps run one after another, each awaiting its request before the next starts. A request
     * that throws in await therefore skips every later step. The last two lambdas show a loading
     * dialog before the block and dismiss it after. Articles are fetched only while the adapter is
     * empty, so later reloads skip them.
     */
    fun loadSummaryInfo(): Job = rxLifeScope.execute({
        loadStatusInfo()
        loadRagingInfo()
        loadBpChartData()
        buildTargetCard(getControlTarget("bp"))
        loadBioInfo()
        if (articleAdapter.itemCount > 0) {
            return@execute
        }
        val asyncArticle = getModuleArticle("BloodPressure")
        val titleLayout = findViewById<FrameLayout>(R.id.articleTitleLayout)
        val recyclerView = findViewById<RecyclerView>(R.id.articleRecyclerView)
        // tryAwait yields null on failure, so a failed or empty article request hides the title
        // and the list instead of stopping the block.
        val articleList = asyncArticle?.tryAwait()
        if (articleList.isNullOrEmpty()) {
            if (titleLayout != null) UIKit.gone(titleLayout)
            if (recyclerView != null) UIKit.gone(recyclerView)
            return@execute
        }
        if (titleLayout != null) UIKit.visible(titleLayout)
        if (recyclerView != null) UIKit.visible(recyclerView)
        articleAdapter.setData(articleList)
    }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })

    /**
     * Asks for the devices matched to the selected member with type "bp". When the network fails,
     * the cache mode falls back to a cached response. Only the first entry is kept, and the button
     * label follows its state.
     */
    private suspend fun loadBioInfo() {
        val tempMap = HashMap<String, Any?>()
        tempMap["uid"] = UserConfigMMKV.selectedFamilyId
        tempMap["type"] = "bp"
        val bindList =
            getRequest(
                "/user/device/getMatch",
                tempMap,
                cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(object : ResultBodyArrayParser<GlucometerBind>() {})
                .await()
        bioBpMonitor = bindList.firstOrNull()
        val headEvaluateButton = findViewById<TextView>(R.id.headEvaluateButton)
        headEvaluateButton.text =
            if (bioBpMonitor?.state == 1)
                R.string.binded_bp_monitor.forString()
            else
                R.string.bind_bp_monitor.forString()
    }

    // 加载血压时间段数据
    private suspend fun loadBpChartData() {
        // The tab position is read once here, so the request, chart and next-button state all
        // refer to the same tab for this call.
        val currentPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val tempMap = HashMap<String, Any?>()
        tempMap["familyUserId"] = UserConfigMMKV.selectedFamilyId
        tempMap["mainUserId"] = UserConfigMMKV.user?.uid
        tempMap["cardType"] = "BloodPressure"
        // Tabs 0 to 3 map to dateRange 1 to 4. dateStr is the tab's own calendar date, formatted
        // as year-month-day.
        tempMap["dateRange"] = currentPosition + 1
        tempMap["dateStr"] = TimeKit.toPatternString(calList[currentPosition], "yyyy-MM-dd")
        val boxList =
            getRequest(
                "/user/module/getMeasureDataBox",
                tempMap,
                cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(object : ResultBodyArrayParser<ModuleData>() {})
                .await()
        // Picks the "bp" entry out of the returned modules. A missing entry, item data or pack
        // posts null, and the observer shows the empty state.
        val boxData = boxList.getModuleData("bp")
        val bloodPressurePack = boxData?.itemData?.bpPack
        bpPackLiveData.postValue(bloodPressurePack)


        val nextDate = findViewById<ImageView>(R.id.nextDate)
        // Dims the next button to 0.5 when the diff helper for the tab returns 0 or less. For the
        // year tab, it dims when the calendar's year is not before the current year. For example,
        // the year tab set to this year gives 0.5. Otherwise alpha is 1.
        nextDate.alpha = when (currentPosition) {
            0 -> if (getDayDiff(calList[currentPosition]) <= 0) 0.5F else 1F
            1 -> if (getWeekDiff(calList[currentPosition]) <= 0) 0.5F else 1F
            2 -> if (getMonthDiff(calList[currentPosition]) <= 0) 0.5F else 1F
            else -> if (TimeKit.getYear(calList[currentPosition]) >= TimeKit.getYear(Calendar.getInstance())
            ) 0.5F else 1F
        }
        // The button is enabled only at full alpha, so the dimmed state and the disabled state
        // always match.
        nextDate.isEnabled = nextDate.alpha > 0.5F
    }

    /**
     * Requests the single health box for the current tab's range and date, then lets setStatusInfo
     * fill the evaluate status layout.
     */
    private suspend fun loadStatusInfo() {
        val currentPos = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val tempMap = HashMap<String, Any?>()
        tempMap["cardType"] = "BloodPressure"
        tempMap["dateRange"] = currentPos + 1
        tempMap["familyUserId"] = UserConfigMMKV.selectedFamilyId
        tempMap["mainUserId"] = UserConfigMMKV.user?.uid
        tempMap["dateStr"] = TimeKit.toPatternString(calList[currentPos], "yyyy-MM-dd")
        val measureDataBox =
            getRequest(
                "/user/module/getHealthDataBox",
                tempMap,
                cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(object : ResultBodyDataParser<HealthBoxData>() {})
                .await()
        setStatusInfo(
            this,
            "BloodPressure",
            measureDataBox,
            findViewById<ConstraintLayout>(R.id.evaluateStatusLayout)
        )
    }

    /**
     * Counts readings in the current tab's exact start and end range. A failed request or missing
     * lists count as 0. For example, abnormal counts 2 and 1 with normal counts 5 give abnormal 3
     * and total 8.
     */
    private suspend fun loadRagingInfo() {
        val pair = getCurrentStartEnd()
        val risk = getRagingSummaryAsync("bp", pair.first, pair.second)?.tryAwait()
        val abnormal = risk?.abnormalRiskList?.sumOf { it.count } ?: 0
        val normal = risk?.normalRiskList?.sumOf { it.count } ?: 0
        val total = abnormal + normal

        // Label, line break, then the count in the error color at 1.5 times size, then the times
        // unit.
        findViewById<TextView>(R.id.headAbnormalCount).text = buildSpannedString {
            append(R.string.abnormal.forString())
            append("\n")
            inSpans(
                ForegroundColorSpan(R.color.label_error.forColor()),
                RelativeSizeSpan(1.5f)
            ) { append(abnormal.toString()) }
            append(R.string.times.forString())
        }
        // This field shows the total of abnormal and normal readings, not just the normal ones.
        findViewById<TextView>(R.id.headNormalCount).text = buildSpannedString {
            append(R.string.measurement_evaluation.forString())
            append("\n")
            inSpans(RelativeSizeSpan(1.5f)) { append(total.toString()) }
            append(R.string.times.forString())
        }

        // The pie gets the abnormal entries as a list, but the normal readings only as their
        // summed count.
        findViewById<PieChart>(R.id.headPieChart).fillHeadPieChartData(
            "bp",
            risk?.abnormalRiskList,
            normal
        )
    }


    /**
     *  touchInfo
     */

    private fun onTouchInfo(bp: BloodPressure? = null) {
        // No reading, such as when a chart selection is cleared, resets all three fields to "--".
        if (bp == null) {
            findViewById<TextView>(R.id.sBp).text = "--"
            findViewById<TextView>(R.id.dBp).text = "--"
            findViewById<TextView>(R.id.bpDate).text = "--"
            return
        }
        findViewById<TextView>(R.id.sBp).text = buildSpannedString {
            // The average is rounded to the nearest whole number, for example 128.6 shows as 129.
            // The unit follows in a smaller, non-bold size.
            inSpans(StyleSpan(Typeface.BOLD)) { append(bp.avgSbp.roundToInt().toString()) }
            inSpans(RelativeSizeSpan(0.53333336f)) { append(R.string.mmhg.forString()) }
        }
        findViewById<TextView>(R.id.dBp).text = buildSpannedString {
            inSpans(StyleSpan(Typeface.BOLD)) { append(bp.avgDbp.roundToInt().toString()) }
            inSpans(RelativeSizeSpan(0.53333336f)) { append(R.string.mmhg.forString()) }
        }
        // The time format follows the tab. The day tab shows hour and minute, week and month show
        // the full date, and year shows year and month.
        findViewById<TextView>(R.id.bpDate).text = when (
            findViewById<TabLayout>(R.id.dateTabLayout)
                .selectedTabPosition
        ) {
            0 -> TimeKit.toPatternString(bp.recordTime, "HH:mm")
            1, 2 -> TimeKit.toPatternString(bp.recordTime, R.string.yyyy_mm_dd.forString())
            else -> TimeKit.toPatternString(bp.recordTime, R.string.yyyy_mm.forString())
        }
    }

    private fun buildTargetCard(target: ControlTarget?) {
        val targetData = target?.targetData
        // The target must look like "systolic/diastolic". A null target, blank text or text
        // without a slash hides the whole goal card.
        if (target == null || targetData.isNullOrEmpty() || !targetData.contains("/")) {
            UIKit.gone(findViewById<View>(R.id.bpControlGoalLayout))
            return
        }
        UIKit.visible(findViewById<View>(R.id.bpControlGoalLayout))
        // For "130/80", index 0 fills systolic with 130 and index 1 fills diastolic with 80. A
        // value like "80.5" is truncated to 80 by toInt.
        val targetArr = targetData.split("/")
        findViewById<TextView>(R.id.diastolic).apply {
            // Cleared first because append adds to the existing text, and this runs on every
            // reload.
            text = ""
            append(targetArr[1].toDoubleOrNull()?.toInt().toString())
            append(createScaleFontSpan(" ${target.targetDataUnit}", 0.6f))
        }
        findViewById<TextView>(R.id.systolic).apply {
            text = ""
            append(targetArr[0].toDoubleOrNull()?.toInt().toString())
            append(createScaleFontSpan(" ${target.targetDataUnit}", 0.6f))
        }
    }

    /**
     *  Other Func
     */

    fun getCurrentStartEnd(): Pair<Long, Long> {
        // Returns the start and end millis of the selected tab's period around its calendar: the
        // day, week, month or year containing that date. loadRagingInfo and the detail screen both
        // use it, so they cover the same range.
        return when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
            0 -> Pair(
                TimeKit.startTimeInMillisOfToday(calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition]),
                TimeKit.endTimeInMillisOfToday(calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition])
            )
            1 -> Pair(
                calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition].getWeekFirstDayTime(),
                calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition].getWeekLastDayTime()
            )
            2 -> Pair(
                calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition].getMonthFirstDayTime(),
                calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition].getMonthLastDayTime()
            )
            else -> Pair(
                calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition].getYearFirstDayTime(),
                calList[findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition].getYearLastDayTime()
            )
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab is ignored. Otherwise, the label shows the newly selected tab's own calendar,
        // which may differ from the date shown before.
        val currentPosition = tab?.position ?: return
        findViewById<TextView>(R.id.selectedDate).text =
            getStrBySelect(calList[currentPosition], currentPosition)
        // Only the chart matching the tab stays visible. The others keep their last data but are
        // hidden.
        chartList.forEachIndexed { index, lineChart ->
            lineChart.isVisible = index == currentPosition
        }
        // Reloads the whole screen for the new period, and the observer then draws the now visible
        // chart.
        loadSummaryInfo()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    /**
     * chart
     */

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        // Chart entries carry their reading in data. If the data is not a BloodPressure, the
        // fields reset to "--".
        onTouchInfo(e?.data as? BloodPressure)
    }

    override fun onNothingSelected() {
        // Clearing the selection shows dashes. It does not restore the latest reading set by the
        // observer.
        onTouchInfo()
    }
}
