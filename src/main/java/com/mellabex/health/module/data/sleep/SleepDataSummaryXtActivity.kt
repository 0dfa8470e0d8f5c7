/*
 * Shows one person's sleep data for a day, week, month or year, with a tab for each, and lets the
 * user step or pick the date of the shown period. Every load goes through loadSummaryInfo, which
 * runs in sequence the status box, the risk summary and the sleep data requests for the selected
 * tab and its own calendar in calList. The sleep request pushes its result into a LiveData, either
 * the daily pack or the multi-day pack, and the observers then fill the diagram or bar chart, the
 * total-time text, the pie chart and the per-stage list. Touching a bar routes the touched day's
 * statistics through the same text, pie and list path.
 */
package com.mellabex.health.module.data.sleep

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.entity.SleepDurationDailyPack
import com.mellabex.health.entity.SleepDurationMultiDayPack
import com.mellabex.health.entity.SleepDurationStatistics
import com.mellabex.health.entity.SleepStatisticVo
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getRagingSummaryAsync
import com.mellabex.health.module.data.getStrBySelect
import com.mellabex.health.module.data.previousBySelect
import com.mellabex.health.module.data.nextBySelect
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.getMonthDiff
import com.mellabex.health.module.data.getWeekDiff
import com.mellabex.health.module.data.getDayDiff
import com.mellabex.health.module.data.spo2h.Spo2hDataSummaryActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getData
import com.mellabex.health.network.getList
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.fillHeadPieChartData
import com.mellabex.health.tools.setHeadEvaluatePieChartStyle
import com.mellabex.health.tools.setSleepDurationMultiDaysChartStyle
import com.mellabex.health.tools.setSleepDurationPieChartStyle
import com.mellabex.health.tools.fillSleepDurationDailyChartData
import com.mellabex.health.tools.fillSleepDurationPieChartData
import com.mellabex.health.tools.fillSleepDurationMultiDaysChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.view.SleepDiagram
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import java.util.Calendar

/**
 * Listens to the period tabs and to value taps on the three bar charts. The current tab position
 * is read from the TabLayout on each use instead of being stored.
 */
class SleepDataSummaryXtActivity : CommonActivity(), TabLayout.OnTabSelectedListener, OnChartValueSelectedListener {

    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var sleepDurationAdapter: Companion.SleepDurationAdapter

    /**
     * Holds one Calendar per tab, indexed by tab position: 0 day, 1 week, 2 month, 3 year. Each
     * tab keeps its own selected date, so switching tabs does not reset where the other tabs were.
     */
    internal val calList = MutableList(4) { Calendar.getInstance() }
    /**
     * Bar charts for the week, month and year tabs, looked up lazily after the layout is set.
     * Index i belongs to tab i + 1.
     */
    private val chartList by lazy {
        listOf(
            findViewById<BarChart>(R.id.chartWeekly),
            findViewById<BarChart>(R.id.chartMonthly),
            findViewById<BarChart>(R.id.chartYearly),
        )
    }
    /**
     * Passed to the multi-day chart fill as its third argument and indexed, like chartList, by tab
     * position minus one.
     */
    private val calTypeList = listOf(7, 30, 12)

    /**
     * Results are posted here from the loaders and rendered by the observers set up in bindEvent.
     */
    private val statusLiveData = MutableLiveData<HealthBoxData>()
    private val sleepDailyLiveData = MutableLiveData<SleepDurationDailyPack>()
    private val sleepMultiLiveData = MutableLiveData<SleepDurationMultiDayPack>()
    private val sleepStatisticLiveData = MutableLiveData<SleepDurationStatistics>()

    override fun setViewLayout(): Int = R.layout.activity_sleep_data_summary_xt

    /**
     * Sets up the adapters and chart styles once. The date label starts with the day tab's
     * calendar, because tab 0 is the one first selected.
     */
    override fun initialize() {
        setAppBarTitle(R.string.sleeping_health_dynamic)

        articleAdapter = ArticleAdapter(null, this, R.layout.item_rv_article)
        findViewById<RecyclerView>(R.id.articleRecyclerView).adapter = articleAdapter

        sleepDurationAdapter = Companion.SleepDurationAdapter(this)
        findViewById<RecyclerView>(R.id.sleepDataList).adapter = sleepDurationAdapter
        findViewById<RecyclerView>(R.id.sleepDataList).addPaddingItemDecoration()

        findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[0], 0)

        findViewById<PieChart>(R.id.headPieChart).setHeadEvaluatePieChartStyle()
        findViewById<PieChart>(R.id.headPieChart).fillHeadPieChartData()

        // All three bar charts get the same style. The scroll view is passed along with each
        // chart.
        chartList.forEach {
            setSleepDurationMultiDaysChartStyle(this, it, findViewById(R.id.nestedScrollView))
        }

        setSleepDurationPieChartStyle(this, findViewById<PieChart>(R.id.sleepingDataPieChart))
    }

    /**
     * Wires every click and observer. All of them resolve the active period from the TabLayout's
     * selected position, and any change of date or tab ends in loadSummaryInfo.
     */
    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<ImageView>(R.id.appBarCalendar).setOnClickListener {
            startActivity(Intent(this, SleepDailyDataListActivity::class.java))
        }
        findViewById<ImageView>(R.id.appBarShare).setOnClickListener {
            val selectedTabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Shares the module together with the moment held by the selected tab's calendar.
            shareHealthModule("Sleep", calList[selectedTabIndex].timeInMillis)
        }
        findViewById<ImageView>(R.id.healthDesc).setOnClickListener {
            ShowWebActivity.loadUrl(this, "https://news.wellness-app.example/news/index.html?articleDuid=590285dbc8b54850bc016d8eceb330c6")
        }
        findViewById<TabLayout>(R.id.dateTabLayout).addOnTabSelectedListener(this@SleepDataSummaryXtActivity)

        // Moves only the selected tab's calendar back one period, then refreshes the label and
        // reloads.
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            val selectedTabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            calList[selectedTabIndex].previousBySelect(selectedTabIndex)
            findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[selectedTabIndex], selectedTabIndex)
            loadSummaryInfo()
        }

        // The next button is disabled by loadSleepInfo once the current period is reached, so this
        // cannot step past it.
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            val selectedTabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            calList[selectedTabIndex].nextBySelect(selectedTabIndex)
            findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[selectedTabIndex], selectedTabIndex)
            loadSummaryInfo()
        }

        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            val selectedTabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // The date picker is only offered for the day, week and month tabs
            if (selectedTabIndex >= 3) {
                return@setOnClickListener
            }
            // Nothing happens when no family member is selected.
            UserConfigMMKV.getSelectedFamilyId()?.let { familyId ->
                val selectedDate = com.haibin.calendarview.Calendar()
                selectedDate.year = TimeKit.getYear(calList[selectedTabIndex])
                // java.util.Calendar months start at 0, while the picker's start at 1, so the
                // month is shifted here and shifted back in the callback.
                selectedDate.month = TimeKit.getMonth(calList[selectedTabIndex]) + 1
                selectedDate.day = TimeKit.getDayOfMonth(calList[selectedTabIndex])
                CalendarDialogFragment.newSelectedDateDialog("sleep_standard", familyId, selectedDate) { picked ->
                    val calendar = Calendar.getInstance().apply { set(picked.year, picked.month - 1, picked.day) }
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    calList[selectedTabIndex] = calendar

                    findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[selectedTabIndex], selectedTabIndex)
                    loadSummaryInfo()
                }.show(supportFragmentManager, null)
            }
        }

        findViewById<ConstraintLayout>(R.id.sleepLatestInfoLayout).setOnClickListener {
            // Opens the risk detail inside the activity's lifecycle scope, so the work is
            // cancelled with the activity.
            rxLifeScope.launch {
                openSleepRagingDetail(this@SleepDataSummaryXtActivity)
            }
        }

        findViewById<TextView>(R.id.headChartCenterButton).setOnClickListener {
            ShowWebActivity.showEvaluationDetail(this, 6L)
        }

        // Tapping a sleep-stage row opens the explanation for that row's item.
        sleepDurationAdapter.setOnItemClickBlock { _, position, _ ->
            SleepSubModuleExplainActivity.showExplain(this@SleepDataSummaryXtActivity, sleepDurationAdapter.getItem(position))
        }

        statusLiveData.observe(this) {
            setStatusInfo("Sleep", it, findViewById<ConstraintLayout>(R.id.evaluateStatusLayout))
        }

        // Renders a single night. A null pack or list counts as empty, which shows the empty
        // placeholders and leaves the charts and list as they were.
        sleepDailyLiveData.observe(this) {
            val data = it?.valueList ?: mutableListOf()

            findViewById<TextView>(R.id.emptySleepItem).isVisible = data.isEmpty()
            findViewById<LinearLayout>(R.id.validSleepItem).isVisible = data.isNotEmpty()

            // The night SpO2 card is shown only on the day tab.
            findViewById<TextView>(R.id.emptyNightSpo2hItem).isVisible = data.isEmpty()
                    && findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0
            findViewById<ConstraintLayout>(R.id.validNightSpo2hItem).isVisible = data.isNotEmpty()
                    && findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0

            if (data.isEmpty()) {
                return@observe
            }

            // Ordering the segments by fall-asleep time makes first() the start and last() the end
            // of the night for the time-range text below.
            if (data.size > 1) {
                data.sortBy { info -> info.sleepDown }
            }

            // isPrecision is treated as a flag, and only the value 1 turns it on.
            val precision = it?.summary?.isPrecision == 1
            fillSleepDurationDailyChartData(precision, data, findViewById<SleepDiagram>(R.id.chartDaily), false)

            val summary = it?.summary
            // Without a summary the total reads "--:--" and "--", while the diagram has already
            // been drawn from the segments.
            if (summary == null) {
                onTouchInfo("--:--", 0)
            } else {
                onTouchInfo(
                    "${TimeKit.toPatternString(data.first().sleepDown, "MM月dd日 HH:mm")} ~ ${
                        TimeKit.toPatternString(
                            data.last().sleepUp,
                            "MM月dd日 HH:mm"
                        )
                    }",
                    summary.allSleepTime
                )
                fillSleepDurationPieChartData(summary, findViewById<PieChart>(R.id.sleepingDataPieChart))

                sleepDurationAdapter.setData(summary.toListStructure())
            }
        }

        // Renders the week, month or year view.
        sleepMultiLiveData.observe(this) {
            val tabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // A multi-day value posted with postValue can arrive after the user has switched to
            // the day tab. The guard stops it from drawing over the daily view.
            if (tabIndex < 1) {
                return@observe
            }

            val data = it?.valueList ?: mutableListOf()

            findViewById<TextView>(R.id.emptySleepItem).isVisible = data.isEmpty()
            findViewById<LinearLayout>(R.id.validSleepItem).isVisible = data.isNotEmpty()

            if (data.isEmpty()) {
                return@observe
            }

            // Fills the bar chart for this tab, anchored to its calendar. For example, tab 2
            // (month) uses chartList[1] and calTypeList[1].
            fillSleepDurationMultiDaysChartData(calList[tabIndex], data, calTypeList[tabIndex - 1], this, chartList[tabIndex - 1])
            // The newest entry fills the headline text and the pie chart until a bar is touched.
            // The year tab formats its date as year and month, the others as a full date.
            data.last().run {
                onTouchInfo(TimeKit.toPatternString(recordTime, if (tabIndex < 3) forString(R.string.yyyy_mm_dd) else forString(R.string.yyyy_mm)), this@run.allSleepTime)
                fillSleepDurationPieChartData(this, findViewById<PieChart>(R.id.sleepingDataPieChart))
            }

            // tabIndex is at least 1 here, so the week and month tabs list the newest entry's
            // stages and the year tab clears the list.
            if (tabIndex in 0..2) {
                sleepDurationAdapter.setData(data.last().toListStructure())
            } else {
                sleepDurationAdapter.setData(ArrayList())
            }
        }

        // Carries the statistics of a touched bar into the pie chart.
        sleepStatisticLiveData.observe(this) {
            fillSleepDurationPieChartData(it, findViewById<PieChart>(R.id.sleepingDataPieChart))
        }

        chartList.forEach {
            it.setOnChartValueSelectedListener(this@SleepDataSummaryXtActivity)
        }

        findViewById<TextView>(R.id.emptyNightSpo2hItem).setOnClickListener {
            startActivity(Intent(this, Spo2hDataSummaryActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.validNightSpo2hItem).setOnClickListener {
            // Hands the night SpO2 screen the current tab position and that tab's calendar time,
            // as "arg1" and "arg2".
            val selectedTabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            val intent = Intent(this, Spo2hDataSummaryActivity::class.java)
            intent.putExtra("arg1", selectedTabIndex)
            intent.putExtra("arg2", calList[selectedTabIndex].timeInMillis)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.moreArticle).setOnClickListener { ShowWebActivity.showDiscoverHome(this) }

        // contentType 0 opens an in-app article by its id and contentType 1 opens its link. Any
        // other type, or a missing id or link, does nothing.
        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val article = articleAdapter.getItem(position)
            if (article.contentType == 0 && !article.articleDuid.isNullOrEmpty()) {
                ShowWebActivity.showArticleByDuid(this, article.articleDuid!!)
                return@setOnItemClickBlock
            }
            if (article.contentType == 1 && !article.link.isNullOrEmpty()) {
                ShowWebActivity.loadUrl(this, article.link!!, forString(R.string.article_detail))
            }
        }
    }

    /**
     * Reloads on every return to the screen, so data changed elsewhere shows up.
     */
    override fun onResume() {
        super.onResume()
        loadSummaryInfo()
    }

    /**
     * Runs the three loaders one after another in the lifecycle scope, with a progress dialog
     * shown before the work and dismissed after it. Callers may use the returned Job to wait for
     * or cancel the load.
     */
    internal fun loadSummaryInfo(): Job = rxLifeScope.execute({
        loadStatusInfo()
        loadRagingInfo()
        loadSleepInfo()

        // Articles are fetched only while the list is empty, so they load once per activity
        // instance after the first non-empty result. An empty or failed result hides the whole
        // article section.
        if (articleAdapter.itemCount <= 0) {
            val moduleArticle = getModuleArticle("Sleep")?.tryAwait()
            val titleLayout = findViewById<FrameLayout>(R.id.articleTitleLayout)
            val articleList = findViewById<RecyclerView>(R.id.articleRecyclerView)
            if (moduleArticle.isNullOrEmpty()) {
                titleLayout?.let { UIKit.gone(it) }
                articleList?.let { UIKit.gone(it) }
            } else {
                titleLayout?.let { UIKit.visible(it) }
                articleList?.let { UIKit.visible(it) }
                articleAdapter.setData(moduleArticle)
            }
        }
    }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })

    /**
     * Counts the abnormal and normal risk events in the selected period. A missing summary or list
     * counts as 0. For example, abnormal counts 1 and 2 with a normal count of 4 show 3 abnormal
     * and 7 evaluated.
     */
    private suspend fun loadRagingInfo() {
        val (startTime, endTime) = getCurrentStartEnd()
        val ragingInfo = getRagingSummaryAsync("sleep_standard", startTime, endTime)?.tryAwait()

        val abnormalTimes = ragingInfo?.abnormalRiskList?.sumOf { it.count } ?: 0
        val normalTimes = ragingInfo?.normalRiskList?.sumOf { it.count } ?: 0
        val sumTimes = abnormalTimes + normalTimes

        findViewById<TextView>(R.id.headAbnormalCount).text = buildSpannedString {
            append(forString(R.string.abnormal))
            appendLine()
            inSpans(ForegroundColorSpan(forColor(R.color.label_error))) {
                inSpans(RelativeSizeSpan(1.5f)) {
                    append(abnormalTimes.toString())
                }
            }
            append(forString(R.string.times))
        }

        findViewById<TextView>(R.id.headNormalCount).text = buildSpannedString {
            append(forString(R.string.measurement_evaluation))
            appendLine()
            inSpans(RelativeSizeSpan(1.5f)) {
                append(sumTimes.toString())
            }
            append(forString(R.string.times))
        }

        // The head pie chart is drawn from the raw abnormal list and the normal total.
        findViewById<PieChart>(R.id.headPieChart).fillHeadPieChartData("sleep", ragingInfo?.abnormalRiskList, normalTimes)
    }

    /**
     * Fetches the sleep and night SpO2 modules for the selected tab, falling back to the cache
     * when the network fails. dateRange is the tab position plus one, so the day tab sends 1 and
     * the year tab sends 4.
     */
    private suspend fun loadSleepInfo() {
        val tabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition

        val data = getList<ModuleData>(
            "/user/module/getMeasureDataBox",
            hashMapOf<String, Any?>(
                "familyUserId" to UserConfigMMKV.getSelectedFamilyId(),
                "mainUserId" to UserConfigMMKV.getUser()?.uid,
                "cardType" to "Sleep",
                "dateRange" to tabIndex + 1,
                "dateStr" to TimeKit.toPatternString(calList[tabIndex], "yyyy-MM-dd")
            ),
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).await()

        val sleepModule = data.getModuleData("sleep")
        // The day tab sets its value directly, which notifies the observer at once. The other tabs
        // post theirs, which is delivered later on the main thread, and the multi-day observer
        // guards against that delay.
        if (tabIndex == 0) {
            sleepDailyLiveData.value = sleepModule?.itemData?.sleepSingle
        } else {
            sleepMultiLiveData.postValue(sleepModule?.itemData?.sleepMulti)
        }

        val spo2Module = data.getModuleData("sleep_spo2")
        // As in the daily observer, the SpO2 cards are shown only on the day tab, and which card
        // appears depends on whether a value came back.
        findViewById<TextView>(R.id.emptyNightSpo2hItem).isVisible = spo2Module?.itemData?.sleepSpo2h == null
                && findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0
        findViewById<ConstraintLayout>(R.id.validNightSpo2hItem).isVisible = spo2Module?.itemData?.sleepSpo2h != null
                && findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0

        spo2Module?.run {
            // The value is shown rounded, while the label below is chosen from the unrounded
            // value. So 94.6 shows 95 next to the too-low label.
            findViewById<TextView>(R.id.nightSpo2hValue).text = itemData?.sleepSpo2h?.roundToInt()?.toString()
            findViewById<TextView>(R.id.nightSpo2hDate).text = itemData?.recordTime?.let {
                TimeKit.toPatternString(it, forString(R.string.pattern_mm_dd))
            }

            itemData?.sleepSpo2h?.let {
                // Values of 95 and above get the normal label, and anything lower gets too low.
                if (it >= 95) {
                    findViewById<TextView>(R.id.label).backgroundTintList = ColorStateList.valueOf(forColor(R.color.label_normal_bg))
                    findViewById<TextView>(R.id.label).setTextColor(forColor(R.color.label_normal))
                    findViewById<TextView>(R.id.label).setText(R.string.normal)
                } else {
                    findViewById<TextView>(R.id.label).backgroundTintList = ColorStateList.valueOf(forColor(R.color.label_error_bg))
                    findViewById<TextView>(R.id.label).setTextColor(forColor(R.color.label_error))
                    findViewById<TextView>(R.id.label).setText(R.string.too_low)
                }
            }
        }

        // The "next" button is dimmed and disabled once the current period is reached
        findViewById<ImageView>(R.id.nextDate).let {
            // Each tab compares its calendar with today at its own granularity. A difference of 0
            // or less means the current or a later period, which dims the button. The year tab
            // compares years only.
            it.alpha = when (tabIndex) {
                0 -> if (calList[tabIndex].getDayDiff() <= 0) 0.5F else 1F
                1 -> if (calList[tabIndex].getWeekDiff() <= 0) 0.5F else 1F
                2 -> if (calList[tabIndex].getMonthDiff() <= 0) 0.5F else 1F
                else -> if (TimeKit.getYear(calList[tabIndex]) >= TimeKit.getYear(Calendar.getInstance())) 0.5F else 1F
            }
            // Enabled follows from the alpha chosen above, so the two always agree.
            it.isEnabled = it.alpha > 0.5F
        }
    }

    /**
     * Loads the evaluation status box for the same period and parameters as the sleep request,
     * then posts it for the status observer.
     */
    private suspend fun loadStatusInfo() {
        val tabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val boxData = getData<HealthBoxData>(
            "/user/module/getHealthDataBox",
            hashMapOf<String, Any?>(
                "cardType" to "Sleep",
                "dateRange" to tabIndex + 1,
                "familyUserId" to UserConfigMMKV.getSelectedFamilyId(),
                "mainUserId" to UserConfigMMKV.getUser()?.uid,
                "dateStr" to TimeKit.toPatternString(calList[tabIndex], "yyyy-MM-dd")
            ),
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).await()
        statusLiveData.postValue(boxData)
    }

    /**
     * Shows a date label and a duration given in seconds. Zero or less shows "--". For example,
     * 27000 gives 7 hours 30 minutes, and 1800 gives only 30 minutes because the hour part is
     * skipped when it is 0.
     */
    private fun onTouchInfo(time: String, sleepTime: Int) {
        findViewById<TextView>(R.id.date).text = time

        if (sleepTime <= 0) {
            findViewById<TextView>(R.id.sleepTotalTime).text = "--"
            return
        }

        // Leftover seconds under a minute are dropped. A value of 59 therefore shows 0 minutes,
        // not "--".
        val hour = sleepTime / 3600
        val minute = sleepTime % 3600 / 60

        findViewById<TextView>(R.id.sleepTotalTime).text = buildSpannedString {
            if (hour > 0) {
                inSpans(StyleSpan(Typeface.BOLD)) {
                    append(hour.toString())
                }
                inSpans(RelativeSizeSpan(0.5F)) {
                    append(forString(R.string.hour))
                }
            }

            inSpans(StyleSpan(Typeface.BOLD)) {
                append(minute.toString())
            }
            inSpans(RelativeSizeSpan(0.5F)) {
                append(forString(R.string.minute))
            }
        }
    }

    /**
     * Returns the start and end times in milliseconds of the day, week, month or year that holds
     * the selected tab's calendar. Positions above 2 use the year.
     */
    internal fun getCurrentStartEnd(): Pair<Long, Long> {
        val tabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        return when (tabIndex) {
            0 -> TimeKit.startTimeInMillisOfToday(calList[tabIndex]) to TimeKit.endTimeInMillisOfToday(calList[tabIndex])
            1 -> calList[tabIndex].getWeekFirstDayTime() to calList[tabIndex].getWeekLastDayTime()
            2 -> calList[tabIndex].getMonthFirstDayTime() to calList[tabIndex].getMonthLastDayTime()
            else -> calList[tabIndex].getYearFirstDayTime() to calList[tabIndex].getYearLastDayTime()
        }
    }

    /**
     * Updates the label from the newly selected tab's own calendar and shows exactly one chart:
     * the sleep diagram for the day tab, or the bar chart at position minus one for the others.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab ?: return

        findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[tab.position], tab.position)
        findViewById<SleepDiagram>(R.id.chartDaily).isVisible = tab.position == 0
        chartList.forEachIndexed { index, barChart ->
            barChart.isVisible = tab.position != 0 && index == tab.position - 1
        }

        loadSummaryInfo()
    }

    /**
     * Reacts to a tap on a bar. Entries whose data is not SleepDurationStatistics count as no
     * selection and reset the headline.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        val data = e?.data as? SleepDurationStatistics ?: return onNothingSelected()
        val tabIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition

        val touched = when (tabIndex) {
            0 -> TimeKit.toPatternString(data.recordTime, forString(R.string.yyyy_mm))
            1, 2 -> TimeKit.toPatternString(data.recordTime, forString(R.string.yyyy_mm_dd))
            else -> TimeKit.toPatternString(data.recordTime, forString(R.string.yyyy_mm))
        }

        onTouchInfo(touched, data.allSleepTime)
        // The pie chart update goes through the statistics LiveData, while the text and list are
        // updated directly.
        sleepStatisticLiveData.postValue(data)

        // The year tab clears the stage list instead of showing the touched entry's stages.
        if (tabIndex in 0..2) {
            sleepDurationAdapter.setData(data.toListStructure())
        } else {
            sleepDurationAdapter.setData(ArrayList())
        }
    }

    /**
     * Clears the headline to "--:--" and "--", leaving the pie chart and list as they are.
     */
    override fun onNothingSelected() {
        onTouchInfo("--:--", 0)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    companion object {

        /**
         * Lists the sleep-stage items. Each item's type picks what is measured and the thresholds
         * for its grade label, and every row uses the same layout.
         */
        class SleepDurationAdapter(context: Context) : ListAdapter<SleepStatisticVo>(context, null) {

            /**
             * Removes REM items with no REM time and wake-up items with no wake-ups from the list
             * itself before it reaches the base adapter. Because && binds before ||, each
             * condition only applies to its own type.
             */
            override fun setData(data: MutableList<SleepStatisticVo>?, diffCallback: DiffUtil.Callback?, detectMoves: Boolean) {
                data?.removeAll {
                    it.type == 4 && it.data.remSleepTime <= 0 || it.type == 5 && it.data.wakeCount <= 0
                }
                super.setData(data, diffCallback, detectMoves)
            }

            /**
             * Item types: 1 is total sleep, 2 deep share, 3 light share, 4 REM share and 5 wake-up
             * count. Shares are a stage's time over total time, in rounded percent, and count as 0
             * when the total is 0.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SleepStatisticVo) {
                val data = entity.data
                // Items for REM and wake-ups are hidden when there is nothing to show
                if (entity.type == 4 && data.remSleepTime <= 0
                    || entity.type == 5 && data.wakeCount <= 0) {
                    UIKit.gone(holder.containerView!!.findViewById<View>(R.id.sleepItemLayout))
                    return
                }

                holder.containerView!!.findViewById<TextView>(R.id.itemTitle).text = entity.title

                when (entity.type) {
                    1 -> {
                        // Total sleep above 10 hours grades too high, below 6 hours too low,
                        // otherwise regular. For example, 27000 seconds (7.5 h) is regular.
                        if (data.allSleepTime > 10 * 3600) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_high)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_warning))
                        } else if (data.allSleepTime < 6 * 3600) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_low)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_error))
                        } else {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.regular)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_normal))
                        }

                        val hour = data.allSleepTime / 3600
                        val minute = data.allSleepTime % 3600 / 60

                        // An hour or minute part that is 0 is left out, so 3600 seconds reads as
                        // just the hour part and 0 seconds reads as empty.
                        val pattern0 = if (hour > 0) "${hour}${forString(R.string.hour)}" else ""
                        val pattern1 = if (minute > 0) "${minute}${forString(R.string.minute)}" else ""
                        holder.containerView!!.findViewById<TextView>(R.id.itemData).text = pattern0 + pattern1
                    }
                    2 -> {
                        // For example, 9000 seconds deep over 27000 total is 33.3 percent, rounded
                        // to 33, which grades regular. A 0 percent share shows no text.
                        val percent = if (data.allSleepTime > 0) (data.deepSleepTime.toDouble() / data.allSleepTime.toDouble() * 100F).roundToInt() else 0
                        if (percent > 60) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_high)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_warning))
                        } else if (percent < 20) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_low)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_error))
                        } else {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.regular)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_normal))
                        }

                        holder.containerView!!.findViewById<TextView>(R.id.itemData).text = if (percent > 0) "${percent}%" else ""
                    }

                    3 -> {
                        val percent = if (data.allSleepTime > 0) (data.lowSleepTime.toDouble() / data.allSleepTime.toDouble() * 100F).roundToInt() else 0
                        // Light sleep has only an upper bound: 55 percent or more grades too high,
                        // and anything below is regular.
                        if (percent >= 55) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_high)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_warning))
                        } else {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.regular)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_normal))
                        }
                        holder.containerView!!.findViewById<TextView>(R.id.itemData).text = if (percent > 0) "${percent}%" else ""
                    }
                    4 -> {
                        val percent = if (data.allSleepTime > 0) (data.remSleepTime.toDouble() / data.allSleepTime.toDouble() * 100F).roundToInt() else 0
                        // REM above 30 percent grades too high, below 10 too low, otherwise
                        // regular.
                        if (percent > 30) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_high)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_warning))
                        } else if (percent < 10) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_low)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_error))
                        } else {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.regular)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_normal))
                        }

                        holder.containerView!!.findViewById<TextView>(R.id.itemData).text = if (percent > 0) "${percent}%" else ""
                    }
                    5 -> {
                        // The count is shown truncated to a whole number with the times suffix.
                        // More than 2 wake-ups grades too high.
                        val wakeTimes = if (data.wakeCount > 0) "${data.wakeCount.toInt()} ${forString(R.string.times)}" else ""

                        if (data.wakeCount > 2) {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.too_high)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_warning))
                        } else {
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setText(R.string.regular)
                            holder.containerView!!.findViewById<TextView>(R.id.itemGrade).setTextColor(forColor(R.color.label_normal))
                        }

                        holder.containerView!!.findViewById<TextView>(R.id.itemData).text = wakeTimes
                    }
                }
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_sleeping_data
            }
        }
    }
}
