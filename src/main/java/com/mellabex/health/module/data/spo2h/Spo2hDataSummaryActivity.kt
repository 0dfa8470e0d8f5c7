/*
 * Shows SpO2 readings for a chosen day, week, month or year, with a bar chart per period, a pie
 * chart of readings, a risk-count pie chart, a status box and related articles. Two pieces of
 * state drive everything: the selected tab position and `calList`, one calendar per tab. Every
 * date or tab change updates the calendar, redraws the date label and calls `loadSummaryInfo`.
 * That runs the status, risk-summary and readings requests in sequence. The readings end up in
 * `spo2hPackLiveData`, whose observer fills the charts and summary text, while chart taps and the
 * newest reading feed `onTouchInfo`.
 */
package com.mellabex.health.module.data.spo2h

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.BarChart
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
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.entity.Spo2h
import com.mellabex.health.entity.Spo2hPack
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.checkMemberEquity
import com.mellabex.health.module.data.getDayDiff
import com.mellabex.health.module.data.getMonthDiff
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getRagingSummaryAsync
import com.mellabex.health.module.data.getStrBySelect
import com.mellabex.health.module.data.getWeekDiff
import com.mellabex.health.module.data.nextBySelect
import com.mellabex.health.module.data.previousBySelect
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillHeadPieChartData
import com.mellabex.health.tools.fillSpo2hChartData
import com.mellabex.health.tools.fillXtSpo2hPieChartData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import com.mellabex.health.tools.setHeadEvaluatePieChartStyle
import com.mellabex.health.tools.setSpo2hDailyChartStyle
import com.mellabex.health.tools.setXtSpo2hPieChartStyle

import java.util.Calendar

import kotlin.math.roundToInt

import kotlinx.coroutines.Job

import rxhttp.tryAwait
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser

/**
 * Handles its own tab changes and bar-chart taps, so it is registered as the listener for the date
 * tabs and for all four bar charts.
 */
class Spo2hDataSummaryActivity : CommonActivity(), TabLayout.OnTabSelectedListener, OnChartValueSelectedListener {

    override fun setViewLayout() = R.layout.activity_spo2h_data_summary

    /**
     * Assigned in `initialize` and used in `bindEvent` and `loadSummaryInfo`, so `initialize` must
     * run before either of those touches it.
     */
    private lateinit var articleAdapter: ArticleAdapter

    //0:默认日,1:周,2:月,3:年
    private val initDateIndex by lazy {
        // The value is used directly as an index into `chartList`, `calList` and the tab layout,
        // so a caller must pass a value from 0 to 3.
        intent.getIntExtra("arg1", 0)
    }

    private val initTimeMillis by lazy {
        // Falls back to the current time when the caller passes no timestamp; every tab's calendar
        // starts from this instant.
        intent.getLongExtra("arg2", System.currentTimeMillis())
    }

    private val chartList by lazy {
        // The list order must match the tab order: index 0 is the daily chart and index 3 the
        // yearly chart, because tab positions index this list directly.
        listOf(
            findViewById<BarChart>(R.id.chartDaily),
            findViewById<BarChart>(R.id.chartWeekly),
            findViewById<BarChart>(R.id.chartMonthly),
            findViewById<BarChart>(R.id.chartYearly)
        )
    }

    //1:日,7:周,30:月,12:年
    private val calTypeList = listOf(1, 7, 30, 12)

    /**
     * One calendar per tab, so moving the week back does not change the date shown on the day tab.
     * Each calendar is changed in place by the previous/next helpers and by the date dialog.
     */
    val calList = List(4) { Calendar.getInstance() }

    /**
     * Written from the loading coroutine with `postValue` and read by the observer set up in
     * `bindEvent`. A null value is shown as an empty list.
     */
    private val spo2hPackLiveData = MutableLiveData<Spo2hPack>()

    /**
     * Sets chart styles and the article list, then syncs the charts, tab and date label to the
     * index and time from the launching intent.
     */
    override fun initialize() {
        setAppBarTitle(R.string.spo2h_health_dynamic)
        chartList.forEach { setSpo2hDailyChartStyle(this, it, findViewById(R.id.nestedScrollView)) }

        articleAdapter = ArticleAdapter(null, this, R.layout.item_rv_article)
        findViewById<RecyclerView>(R.id.articleRecyclerView).adapter = articleAdapter

        setXtSpo2hPieChartStyle(this, findViewById(R.id.spo2hPieChart))
        setHeadEvaluatePieChartStyle(findViewById(R.id.headPieChart))
        // Fills the risk pie chart with its no-argument form so it has content before the first
        // risk summary arrives.
        findViewById<PieChart>(R.id.headPieChart).fillHeadPieChartData()

        calList.forEach { it.timeInMillis = initTimeMillis }
        // Shows only the chart for the starting period; `onTabSelected` repeats this rule on each
        // later tab change.
        chartList.forEachIndexed { index, barChart ->
            barChart.visibility = if (index == initDateIndex) View.VISIBLE else View.GONE
        }
        findViewById<TabLayout>(R.id.dateTabLayout).selectTab(
            findViewById<TabLayout>(R.id.dateTabLayout).getTabAt(
                initDateIndex
            )
        )
        findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[initDateIndex], initDateIndex)
    }

    /**
     * Wires clicks, the tab listener, chart listeners and the LiveData observer that turns loaded
     * readings into charts and text.
     */
    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<TextView>(R.id.headChartCenterButton).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    InputSpo2hActivity::class.java
                )
            )
        }
        findViewById<ImageView>(R.id.appBarCalendar).setOnClickListener {
            startActivity(
                Intent(this, Spo2hDailyDataListActivity::class.java)
            )
        }
        findViewById<ImageView>(R.id.appBarShare).setOnClickListener {
            val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Shares the date of whichever tab is open at click time, not the date the activity
            // was launched with.
            shareHealthModule(this, "SpO2", calList[selectTabPosition].timeInMillis)
        }
        findViewById<ImageView>(R.id.healthDesc).setOnClickListener {
            ShowWebActivity.loadUrl(
                this,
                "https://info.health-app.example/news/index.html?articleDuid=a693d55b04c54153b2cdd8db3266e694"
            )
        }
        findViewById<TabLayout>(R.id.dateTabLayout).addOnTabSelectedListener(this)
        findViewById<ConstraintLayout>(R.id.spo2hLatestInfoLayout).setOnClickListener {
            // The membership check suspends, so it runs in a lifecycle-bound coroutine. If it
            // returns false, the detail screen is not opened.
            rxLifeScope.launch {
                val check = this@Spo2hDataSummaryActivity.checkMemberEquity(35L)
                if (!check) return@launch
                // The detail screen gets the start and end of the period currently shown, for
                // example the first and last day of the month on the month tab.
                val (start, end) = getCurrentCalStartEnd()
                val intent = Intent(this@Spo2hDataSummaryActivity, Spo2hRagingDetailActivity::class.java)
                intent.putExtra("arg1", start)
                intent.putExtra("arg2", end)
                startActivity(intent)
            }
        }
        // Runs on the main thread after each posted pack. The tab position is read when the pack
        // arrives, so it is the tab that is selected at that moment.
        spo2hPackLiveData.observe(this) {
            val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            val list: MutableList<Spo2h> = it?.valueList?.toMutableList() ?: mutableListOf()
            // An empty or null list shows the empty placeholder, hides the chart area and skips
            // all filling below. The previous chart content and summary text stay in the hidden
            // views.
            findViewById<TextView>(R.id.emptySpo2hItem).visibility =
                if (list.isEmpty()) View.VISIBLE else View.GONE
            findViewById<ConstraintLayout>(R.id.chartAndDataLayout).visibility =
                if (list.isEmpty()) View.GONE else View.VISIBLE
            if (list.isEmpty()) {
                return@observe
            }
            // The period length from `calTypeList` travels with the calendar and chart of the same
            // index, for example tab 1 passes 7 and the weekly chart.
            fillSpo2hChartData(
                calList[selectTabPosition],
                this,
                list,
                calTypeList[selectTabPosition],
                chartList[selectTabPosition]
            )
            fillXtSpo2hPieChartData(list, findViewById<PieChart>(R.id.spo2hPieChart))
            // After each load the detail line shows the last reading in the list, until the user
            // taps a bar.
            val last = list.lastOrNull()
            onTouchInfo(last)

            // The average is truncated, not rounded: 97.6 shows as "97". A missing summary or
            // value shows "--".
            findViewById<TextView>(R.id.avgSpo2h).text = SpannedString(SpannableStringBuilder().apply {
                append(it?.summary?.avgValue?.toInt()?.toString() ?: "--")
                val span1 = RelativeSizeSpan(0.7F)
                // The span starts after the number, so only the "%" sign and the label line below
                // it are drawn at 0.7 size.
                var spanStart = length
                append("%").append('\n')
                append(forString(R.string.average_spo2h))
                setSpan(span1, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            })

            // Same layout as the average: the truncated value at full size, then "%" and the label
            // at 0.7 size.
            findViewById<TextView>(R.id.maxSpo2h).text = SpannedString(SpannableStringBuilder().apply {
                append(it?.summary?.maxValue?.toInt()?.toString() ?: "--")
                val span1 = RelativeSizeSpan(0.7F)
                var spanStart = length
                append("%").append('\n')
                append(forString(R.string.max_spo2h))
                setSpan(span1, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            })

            // Same layout again for the minimum, with "--" when the summary has no minimum.
            findViewById<TextView>(R.id.minSpo2h).text = SpannedString(SpannableStringBuilder().apply {
                append(it?.summary?.minValue?.toInt()?.toString() ?: "--")
                val span1 = RelativeSizeSpan(0.7F)
                var spanStart = length
                append("%").append('\n')
                append(forString(R.string.min_spo2h))
                setSpan(span1, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            })
        }
        chartList.forEach {
            it.setOnChartValueSelectedListener(this)
        }
        // The helper moves this tab's calendar back one period. The label is refreshed and data
        // reloaded only for the current tab.
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            previousBySelect(calList[selectTabPosition], selectTabPosition)
            findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[selectTabPosition], selectTabPosition)
            loadSummaryInfo()
        }
        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // The year tab (position 3) opens no date picker, and nothing happens without a
            // selected family id.
            if (selectTabPosition < 3) {
                val selectedFamilyId = UserConfigMMKV.getSelectedFamilyId()
                if (selectedFamilyId != null) {
                    val dialogFragment = CalendarDialogFragment.newSelectedDateDialog(
                        "spo2",
                        selectedFamilyId,
                        com.haibin.calendarview.Calendar().apply {
                            year = TimeKit.getYear(calList[selectTabPosition]).toInt()
                            // The month sent to the picker is one higher than the value `TimeKit`
                            // returns, and the callback subtracts 1 again before `Calendar.set`.
                            // Changing one side without the other shifts the date by a month.
                            month = TimeKit.getMonth(calList[selectTabPosition]) + 1
                            day = TimeKit.getDayOfMonth(calList[selectTabPosition]).toInt()
                        }) {
                        // Only year, month and day are set, so the time of day already in the
                        // calendar is kept.
                        calList[selectTabPosition].set(it.year, it.month - 1, it.day)
                        findViewById<TextView>(R.id.selectedDate).text =
                            getStrBySelect(calList[selectTabPosition], selectTabPosition)
                        loadSummaryInfo()
                    }
                    dialogFragment.show(supportFragmentManager, null)
                }
            }
        }
        // The button is disabled by `loadSpo2hInfo` once the period reaches the present, so this
        // normally moves forward only to periods that are not in the future.
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            nextBySelect(calList[selectTabPosition], selectTabPosition)
            findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[selectTabPosition], selectTabPosition)
            loadSummaryInfo()
        }
        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }
        // Type 0 opens an article by its id and type 1 opens its link. Any other type, or a
        // missing id or link, does nothing.
        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val article = articleAdapter.getItem(position)
            if (article.contentType == 0 && article.articleDuid.isNullOrEmpty().not()) {
                ShowWebActivity.showArticleByDuid(this@Spo2hDataSummaryActivity, article.articleDuid!!)
            } else if (article.contentType == 1 && article.link.isNullOrEmpty().not()) {
                ShowWebActivity.loadUrl(this@Spo2hDataSummaryActivity, article.link!!, forString(R.string.article_detail))
            }
        }
    }

    /**
     * Reloads on every resume, so data entered on the input or list screens shows up when the user
     * returns.
     */
    override fun onResume() {
        super.onResume()
        loadSummaryInfo()
    }

    /**
     * Status, risk summary and readings load one after another under a single progress dialog; the
     * dialog is dismissed in onFinally.
     */
    fun loadSummaryInfo(): Job = execute(rxLifeScope, block = {
        loadStatusInfo()
        loadRagingInfo()
        loadSpo2hInfo()
        if (articleAdapter.itemCount <= 0) {
            // Articles are fetched only while the adapter is empty, so once loaded they are not
            // requested again on later reloads. A null or empty result hides the title and list.
            getModuleArticle("SpO2")?.tryAwait().apply {
                // The nullable lookups allow for these views being absent; a view that is missing
                // is simply skipped.
                val titleLayout = findViewById<FrameLayout?>(R.id.articleTitleLayout)
                val recyclerView = findViewById<RecyclerView?>(R.id.articleRecyclerView)
                if (isNullOrEmpty()) {
                    titleLayout?.let { UIKit.gone(it) }
                    recyclerView?.let { UIKit.gone(it) }
                } else {
                    titleLayout?.let { UIKit.visible(it) }
                    recyclerView?.let { UIKit.visible(it) }
                    articleAdapter.setData(this)
                }
            }
        }
    }, onStart = {
        showProgressDialog(R.string.loading)
    }, onFinally = {
        dismissProgressDialog()
    })

    /**
     * Fetches the risk summary for the current period and shows the abnormal count, the total
     * count and the risk pie chart.
     */
    private suspend fun loadRagingInfo() {
        val (start, end) = getCurrentCalStartEnd()
        val summary = getRagingSummaryAsync("spo2", start, end)?.tryAwait()
        // Sums the count of every risk entry. For example, abnormal counts 2 and 1 plus a normal
        // count of 5 give abnormal 3 and total 8. A null summary or list counts as 0.
        val abnormal = summary?.abnormalRiskList?.sumOf { it.count } ?: 0
        val normal = summary?.normalRiskList?.sumOf { it.count } ?: 0
        val total = abnormal + normal
        findViewById<TextView>(R.id.headAbnormalCount).text = SpannedString(SpannableStringBuilder().apply {
            append(forString(R.string.abnormal)).append('\n')
            val span = ForegroundColorSpan(forColor(R.color.label_error))
            // Both start indices are taken at the same point, so the red colour and the 1.5 size
            // cover exactly the abnormal number. The label above and the unit after it are left
            // plain.
            var spanStart = length
            val span1 = RelativeSizeSpan(1.5F)
            var spanStart1 = length
            append(abnormal.toString())
            setSpan(span1, spanStart1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(span, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(forString(R.string.times))
        })
        // Shows abnormal plus normal under the evaluation label, enlarged but not coloured.
        findViewById<TextView>(R.id.headNormalCount).text = SpannedString(SpannableStringBuilder().apply {
            append(forString(R.string.measurement_evaluation)).append('\n')
            val span1 = RelativeSizeSpan(1.5F)
            var spanStart1 = length
            append(total.toString())
            setSpan(span1, spanStart1, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(forString(R.string.times))
        })
        // Gets only the abnormal entries and the normal total, not the normal entry list.
        findViewById<PieChart>(R.id.headPieChart).fillHeadPieChartData("spo2", summary?.abnormalRiskList, normal)
    }

    /**
     * Loads the status box for the open tab and date and hands it to the shared `setStatusInfo`
     * helper.
     */
    private suspend fun loadStatusInfo() {
        val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val box = getRequest(
            "/user/module/getHealthDataBox",
            hashMapOf<String, Any?>().apply {
                put("cardType", "SpO2")
                // The server range is the tab position plus one: day 1, week 2, month 3, year 4.
                put("dateRange", selectTabPosition + 1)
                put("familyUserId", UserConfigMMKV.getSelectedFamilyId())
                put("mainUserId", UserConfigMMKV.getUser()?.uid)
                // Only the calendar's date is sent. The server works out the week, month or year
                // that contains it from `dateRange`.
                put("dateStr", TimeKit.toPatternString(calList[selectTabPosition], "yyyy-MM-dd"))
            },
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyDataParser<HealthBoxData>() {}).await()
        // `await` throws on failure instead of returning null, so a failure here stops the risk
        // and readings loads that come after it in `loadSummaryInfo`.
        setStatusInfo(this, "SpO2", box, findViewById(R.id.evaluateStatusLayout))
    }

    /**
     * Loads the readings for the open period, posts the SpO2 pack, then dims and disables the next
     * button when the period has reached the present.
     */
    private suspend fun loadSpo2hInfo() {
        val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val moduleDataList = getRequest(
            "/user/module/getMeasureDataBox",
            hashMapOf<String, Any?>().apply {
                put("familyUserId", UserConfigMMKV.getSelectedFamilyId())
                put("mainUserId", UserConfigMMKV.getUser()?.uid)
                put("cardType", "SpO2")
                put("dateRange", selectTabPosition + 1)
                put("dateStr", TimeKit.toPatternString(calList[selectTabPosition], "yyyy-MM-dd"))
            },
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<ModuleData>() {}).await()
        // `getModuleData` picks the SpO2 entry from the returned list. A missing entry or pack
        // posts null, which the observer shows as empty.
        spo2hPackLiveData.postValue(getModuleData(moduleDataList, "spo2")?.itemData?.spo2hPack)
        // A difference of zero or less means the shown period is the current one or a later one,
        // so the arrow is drawn at half opacity.
        findViewById<ImageView>(R.id.nextDate).alpha = when (selectTabPosition) {
            0 -> {
                if (calList[selectTabPosition].getDayDiff() <= 0L) 0.5F else 1.0F
            }

            1 -> {
                if (calList[selectTabPosition].getWeekDiff() <= 0L) 0.5F else 1.0F
            }

            2 -> {
                if (calList[selectTabPosition].getMonthDiff() <= 0L) 0.5F else 1.0F
            }

            else -> {
                // The year tab compares calendar years directly, because no year-diff helper is
                // used here.
                if (TimeKit.getYear(calList[selectTabPosition]) >= TimeKit.getYear(Calendar.getInstance())) 0.5F else 1.0F
            }
        }
        // Enabled state is derived from the alpha just set: 0.5 disables and 1.0 enables. The two
        // values must stay different for this to work.
        findViewById<ImageView>(R.id.nextDate).isEnabled = findViewById<ImageView>(R.id.nextDate).alpha > 0.5F
    }

    /**
     * Fills the detail line for one reading, or clears it to "--" and hides the label when the
     * reading is null.
     */
    private fun onTouchInfo(spo2h: Spo2h?) {
        findViewById<TextView>(R.id.spo2hLabel).visibility = if (spo2h == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        if (spo2h == null) {
            findViewById<TextView>(R.id.subModuleData1).text = "--"
            findViewById<TextView>(R.id.dataPointTime).text = "--"
            return
        }
        findViewById<TextView>(R.id.subModuleData1).text = SpannedString(SpannableStringBuilder().apply {
            // The day tab shows a bold rounded value with a half-size "%". Other tabs put a
            // half-size average label before the value, because each bar there stands for an
            // average.
            if (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0) {
                val span = StyleSpan(Typeface.BOLD)
                var spanStart = length
                // Rounded here but truncated in the summary, so 97.6 reads 98 in this line and 97
                // in the average box.
                append(spo2h.avgValue.roundToInt().toString())
                setSpan(span, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                val span1 = RelativeSizeSpan(0.5F)
                spanStart = length
                append("%")
                setSpan(span1, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            } else {
                val span1 = RelativeSizeSpan(0.5F)
                var spanStart = length
                append(forString(R.string.average))
                setSpan(span1, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(spo2h.avgValue.roundToInt().toString())
                val span2 = RelativeSizeSpan(0.5F)
                spanStart = length
                append("%")
                setSpan(span2, spanStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        })
        // The threshold is inclusive: 95.0 is labelled normal and 94.9 is labelled too low.
        if (spo2h.avgValue >= 95.0) {
            findViewById<TextView>(R.id.spo2hLabel).backgroundTintList =
                ColorStateList.valueOf(forColor(R.color.label_normal_bg))
            findViewById<TextView>(R.id.spo2hLabel).setTextColor(forColor(R.color.label_normal))
            findViewById<TextView>(R.id.spo2hLabel).setText(R.string.normal)
        } else {
            findViewById<TextView>(R.id.spo2hLabel).backgroundTintList =
                ColorStateList.valueOf(forColor(R.color.label_error_bg))
            findViewById<TextView>(R.id.spo2hLabel).setTextColor(forColor(R.color.label_error))
            findViewById<TextView>(R.id.spo2hLabel).setText(R.string.too_low)
        }
        // The time format follows the tab: hours and minutes for a day, a full date for a week or
        // month, and year and month for a year.
        findViewById<TextView>(R.id.dataPointTime).text =
            when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
                0 -> TimeKit.toPatternString(spo2h.recordTime, "HH:mm")
                1, 2 -> TimeKit.toPatternString(spo2h.recordTime, forString(R.string.yyyy_mm_dd))
                else -> TimeKit.toPatternString(spo2h.recordTime, forString(R.string.yyyy_mm))
            }
    }

    /**
     * Returns the start and end instants of the period shown on the current tab, based on that
     * tab's own calendar.
     */
    fun getCurrentCalStartEnd(): Pair<Long, Long> {
        val selectTabPosition = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        // Any position other than 0 to 2 falls into the year range.
        val (start, end) = when (selectTabPosition) {
            0 -> TimeKit.startTimeInMillisOfToday(calList[selectTabPosition]) to
                    TimeKit.endTimeInMillisOfToday(calList[selectTabPosition])

            1 -> getWeekFirstDayTime(calList[selectTabPosition]) to
                    getWeekLastDayTime(calList[selectTabPosition])

            2 -> getMonthFirstDayTime(calList[selectTabPosition]) to
                    getMonthLastDayTime(calList[selectTabPosition])

            else -> getYearFirstDayTime(calList[selectTabPosition]) to
                    getYearLastDayTime(calList[selectTabPosition])
        }
        return start to end
    }

    /**
     * Bar entries carry their `Spo2h` as data. An entry without one is shown the same way as a
     * cleared selection.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        onTouchInfo(e?.data as? Spo2h)
    }

    /**
     * A null tab is ignored. Otherwise the matching chart is shown, the label is updated from that
     * tab's own calendar and data is reloaded.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        val selectTabPosition = tab?.position ?: return
        chartList.forEachIndexed { index, barChart ->
            barChart.visibility = if (selectTabPosition == index) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(calList[selectTabPosition], selectTabPosition)
        loadSummaryInfo()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onNothingSelected() {
        // Clearing a bar selection blanks the detail line; it does not go back to the latest
        // reading.
        onTouchInfo(null)
    }
}
