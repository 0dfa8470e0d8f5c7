/*
 * Shows a heart-health summary for one day, week, month or year, picked by a four-tab bar, and
 * refreshes it on resume, on tab change and on date moves. loadSummaryInfo runs the requests one
 * after another in a lifecycle scope: status box, rating summary, measure data box (split into
 * heart rate, PPG and ECG), HRV list, then articles once. Results go into LiveData whose observers
 * switch each card between its empty and valid view and fill charts and spans. All handlers share
 * calList and read the tab position live, so the tab index picks both the calendar and the chart.
 */
package com.mellabex.health.module.data.heart

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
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
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.isNullOrZero
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HRVResult
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.HeartGradeEnum
import com.mellabex.health.entity.HeartRate
import com.mellabex.health.entity.HeartRatePack
import com.mellabex.health.entity.HrStatisticCount
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.entity.PPGStatisticMain
import com.mellabex.health.entity.RagingSummary
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.getDayDiff
import com.mellabex.health.module.data.getMonthDiff
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getRagingSummaryAsync
import com.mellabex.health.module.data.getStrBySelect
import com.mellabex.health.module.data.getWeekDiff
import com.mellabex.health.module.data.nextBySelect
import com.mellabex.health.module.data.previousBySelect
import com.mellabex.health.module.data.setRagingStaticTitle
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getData
import com.mellabex.health.network.getList
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillHeadPieChartData
import com.mellabex.health.tools.fillHeartRateChartData
import com.mellabex.health.tools.fillHomePPgPieChartData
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
import com.mellabex.health.tools.setHeartRateDailyChartStyle
import com.mellabex.health.tools.setHomePPgPieChartStyle
import com.mellabex.health.view.PointTextView
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar
import kotlin.math.roundToInt
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/**
 * Acts as its own tab listener and chart-selection listener, so tab changes reload data and chart
 * taps update the heart-rate readout card.
 */
class HeartDataSummaryActivity : CommonActivity(), TabLayout.OnTabSelectedListener,
    OnChartValueSelectedListener {

    //current
    internal val calList = List(4) { Calendar.getInstance() }
    /**
     * Indexed by tab like calList; the selected entry is passed as the last argument of
     * fillHeartRateChartData.
     */
    private val calTypeList = listOf(1, 7, 30, 12)

    /**
     * Lazy so findViewById runs only on first use in initialize, after the layout is set; list
     * order must match tab order because charts are picked by selectedTabPosition.
     */
    private val heartRateChartList: List<LineChart> by lazy {
        listOf(
            findViewById(R.id.heartRateDayChart),
            findViewById(R.id.heartRateWeekChart),
            findViewById(R.id.heartRateMonthChart),
            findViewById(R.id.heartRateYearChart),
        )
    }

    /**
     * Created in initialize; bindEvent and loadSummaryInfo rely on it existing, so initialize must
     * run first.
     */
    private lateinit var articleAdapter: ArticleAdapter

    /**
     * Nullable so that a missing heart_rate module clears the card to its empty view instead of
     * keeping old data.
     */
    private val heartRateLiveData = MutableLiveData<HeartRatePack?>()

    private val ppgLiveData = MutableLiveData<PPGStatisticMain?>()

    private val ecgLiveData = MutableLiveData<HrStatisticCount?>()

    private val hrvLiveData = MutableLiveData<HRVResult?>()

    /**
     * Fed only by loadStatusInfo; its observer hands the whole box to setStatusInfo.
     */
    private val statusLiveData = MutableLiveData<HealthBoxData>()

    override fun setViewLayout() = R.layout.activity_heart_data_summary

    /**
     * Sets placeholder states before any data arrives: first calendar's date text, pie styles, and
     * "-" rating titles that buildHeartRagingCard later overwrites.
     */
    override fun initialize() {

        setAppBarTitle(R.string.heart_health)

        findViewById<TextView>(R.id.selectedDate).text =
            getStrBySelect(calList[0], 0)

        // Starts with no data; loadSummaryInfo loads articles only while itemCount is zero.
        articleAdapter = ArticleAdapter(null, this, R.layout.item_rv_article)
        findViewById<RecyclerView>(R.id.articleRecyclerView).adapter = articleAdapter

        setHeadEvaluatePieChartStyle(findViewById(R.id.headPieChart))
        // Called with no data so the head pie shows its empty look; buildHeartRagingCard calls the
        // same function again with real counts.
        fillHeadPieChartData(findViewById(R.id.headPieChart))

        // All four charts get the same style, and each also receives the nested scroll view.
        heartRateChartList.forEach { chart ->
            setHeartRateDailyChartStyle(this, chart, findViewById<NestedScrollView>(R.id.nestedScrollView))
        }

        setHomePPgPieChartStyle(this, findViewById(R.id.ppgPieChart))
        // The ECG pie reuses the PPG pie style, and both are filled through
        // fillHomePPgPieChartData.
        setHomePPgPieChartStyle(this, findViewById(R.id.ecgPieChart))

        setRagingStaticTitle(findViewById(R.id.headAbnormalCount), "-", true)
        setRagingStaticTitle(findViewById(R.id.headNormalCount), "-", false)
    }

    /**
     * Wires clicks, the tab listener and the LiveData observers; observers are bound to this
     * activity's lifecycle, so posts from loadSummaryInfo reach the views only while it is active.
     */
    override fun bindEvent() {

        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }

        findViewById<ImageView>(R.id.appBarCalendar).setOnClickListener {
            startActivity(Intent(this, HeartDailyDataListActivity::class.java))
        }

        findViewById<ImageView>(R.id.healthDesc).setOnClickListener {
            // Opens a fixed information page in the in-app web activity, whatever tab or date is
            // selected.
            ShowWebActivity.loadUrl(this,
                "https://info.vendor.example/news/index.html?articleDuid=cbebef1ce9e140d5bf3c8d430f671fa3")
        }

        findViewById<ImageView>(R.id.appBarShare).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Shares the moment of the selected tab's calendar, so the same screen can share
            // different dates per tab.
            shareHealthModule(this, "Heart", calList[selectedIndex].timeInMillis)
        }

        findViewById<TabLayout>(R.id.dateTabLayout).addOnTabSelectedListener(this)

        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Moves only the calendar of the current tab, then rewrites the date text and reloads,
            // because every loader reads calList at the current tab position.
            previousBySelect(calList[selectedIndex], selectedIndex)
            findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(
                calList[selectedIndex],
                selectedIndex
            )
            loadSummaryInfo()
        }

        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // The picker opens only for the day, week and month tabs (0 to 2); on the year tab a
            // tap does nothing, and nothing happens while no family member is selected.
            if (selectedIndex < 3) {
                UserConfigMMKV.selectedFamilyId?.let { personId ->
                    val calendar = com.haibin.calendarview.Calendar()
                    calendar.year = TimeKit.getYear(calList[selectedIndex])
                    // The picker's month is TimeKit's month plus one, and year and day pass
                    // through unchanged.
                    calendar.month = TimeKit.getMonth(calList[selectedIndex]) + 1
                    calendar.day = TimeKit.getDayOfMonth(calList[selectedIndex])
                    val dialog = CalendarDialogFragment.newSelectedDateDialog(
                        "heart_rate", personId, calendar
                    ) { selected ->
                        calList[selectedIndex].timeInMillis = selected.timeInMillis
                        findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(
                            calList[selectedIndex],
                            selectedIndex
                        )
                        loadSummaryInfo()
                    }
                    dialog.show(supportFragmentManager, null)
                }
            }
        }

        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            nextBySelect(calList[selectedIndex], selectedIndex)
            findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(
                calList[selectedIndex],
                selectedIndex
            )
            loadSummaryInfo()
        }

        findViewById<ConstraintLayout>(R.id.heartLatestInfoLayout).setOnClickListener {
            // Opens the rating statistics of the selected period, for members only.
            rxLifeScope.launch {
                // Runs inside rxLifeScope because the call is a suspend function and needs a
                // coroutine scope tied to this activity.
                openRagingDetailIfMember()
            }
        }

        findViewById<TextView>(R.id.headChartCenterButton).setOnClickListener { }
        // One listener serves all four charts; onValueSelected reads the tab position to know how
        // to format the entry.
        heartRateChartList.forEach { chart -> chart.setOnChartValueSelectedListener(this) }

        statusLiveData.observe(this) { statusInfoList ->
            setStatusInfo(this, "Heart", statusInfoList,
                findViewById<ConstraintLayout>(R.id.evaluateStatusLayout))
        }

        // Reads the tab position when the value arrives, not when it was requested, so the chart
        // and calendar used match the tab on screen at that time.
        heartRateLiveData.observe(this) { heartRatePack ->
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // A null pack is treated like an empty list: the empty view shows and the card stops
            // here.
            val heartRateList = heartRatePack?.valueList ?: listOf()

            findViewById<FrameLayout>(R.id.emptyHeartRateItem).isVisible = heartRateList.isEmpty()
            findViewById<ConstraintLayout>(R.id.validHeartRateItem).isVisible =
                heartRateList.isNotEmpty()

            if (heartRateList.isEmpty()) return@observe

            val selectedCal = calList[selectedIndex]
            val selectedChart = heartRateChartList[selectedIndex]

            fillHeartRateChartData(selectedCal,
                this,
                heartRateList,
                selectedChart,
                calTypeList[selectedIndex])

            // Shows the newest point (last in the list) as the default readout until the user taps
            // the chart.
            onHeartRateChartTouchInfo(heartRateList.last())
            val summary = heartRatePack?.summary

            // Each figure falls back to "--" through buildHeartRateStaticText when the summary or
            // that value is null.
            findViewById<TextView>(R.id.maxHeartRate).text = buildHeartRateStaticText(
                summary?.maxHr, forString(R.string.max_hr))
            findViewById<TextView>(R.id.minHeartRate).text = buildHeartRateStaticText(
                summary?.minHr, forString(R.string.min_hr))
            findViewById<TextView>(R.id.avgHeartRate).text = buildHeartRateStaticText(
                summary?.avgHr, forString(R.string.avg_hr))
        }

        // A null PPG pack shows the empty view only; a non-null one with all zero counts still
        // shows the valid view.
        ppgLiveData.observe(this) { main ->
            findViewById<TextView>(R.id.emptyPpgItem).isVisible = main == null
            findViewById<ConstraintLayout>(R.id.validPPGItem).isVisible = main != null
            if (main == null) {
                return@observe
            }
            val normal = main.normal
            // Abnormal is the sum of seven category counts; for example af 2, highRate 1 and the
            // rest 0 give 3 against the normal count.
            val abNormal =
                main.af + main.highRate + main.irregular + main.lowRate + main.prematureBeats + main.middlePrematureBeats + main.highPrematureBeats
            // Entry order matters to the pie fill: normal first, abnormal second.
            val pieEntryList = arrayListOf(
                PieEntry(normal.toFloat()), PieEntry(abNormal.toFloat())
            )
            fillHomePPgPieChartData(pieEntryList, findViewById<PieChart>(R.id.ppgPieChart))

            //正常
            findViewById<PointTextView>(R.id.ppgNormalContent).text = buildSpannedString {
                append(forString(R.string.normal_data)).append("\n")
                // Only the number is drawn at double size, between the label line and the unit.
                inSpans(RelativeSizeSpan(2f)) {
                    append(normal.toString())
                }
                append(forString(R.string.times)).append("\n")
            }

            //异常
            findViewById<PointTextView>(R.id.ppgAbNormalContent).text =
                buildSpannedString {
                    append(forString(R.string.abnormal_heart_rate)).append("\n")
                    inSpans(RelativeSizeSpan(2f)) {
                        append(abNormal.toString())
                    }
                    append(forString(R.string.times)).append("\n")
                }
        }

        ecgLiveData.observe(this) { count ->
            val ecgCount = (count?.normalCount ?: 0) + (count?.abNormalCount ?: 0)
            findViewById<TextView>(R.id.emptyEcgItem).isVisible = count == null || ecgCount == 0
            findViewById<ConstraintLayout>(R.id.validEcgItem).isVisible = count != null && ecgCount > 0

            if (count == null) return@observe
            // Uses the visibility just set as the zero-total test, so the text and pie are filled
            // only when the total is above zero.
            if (findViewById<TextView>(R.id.emptyEcgItem).isVisible) return@observe

            //正常
            findViewById<PointTextView>(R.id.ecgNormalContent).text =
                buildSpannedString {
                    append(forString(R.string.normal_data)).append("\n")
                    inSpans(RelativeSizeSpan(2f)) {
                        append(count.normalCount.toString())
                    }
                    append(forString(R.string.times)).append("\n")
                }

            //异常
            findViewById<PointTextView>(R.id.ecgAbNormalContent).text =
                buildSpannedString {
                    append(forString(R.string.abnormal_heart_rate)).append("\n")
                    inSpans(RelativeSizeSpan(2.0f)) {
                        append(count.abNormalCount.toString())
                    }
                    append(forString(R.string.times)).append("\n")
                }

            val pieEntryList2 = arrayListOf(
                PieEntry(count.normalCount.toFloat()),
                PieEntry(count.abNormalCount.toFloat()))

            fillHomePPgPieChartData(pieEntryList2, findViewById<PieChart>(R.id.ecgPieChart))
        }

        // Receives the last non-empty HRV record of the period, or null when there is none.
        hrvLiveData.observe(this) { record ->

            findViewById<TextView>(R.id.emptyHrvItem).isVisible = record == null
            findViewById<ConstraintLayout>(R.id.validHrvItem).isVisible = record != null
            if (record == null) return@observe

            findViewById<TextView>(R.id.hrvValue).text = record.avgHrv.round(1)

            // NOISE records show the value but hide the grade label.
            findViewById<TextView>(R.id.hrvLabel).isVisible =
                (record.gradeCode != HeartGradeEnum.NOISE.gradeCode)

            // Only NORMAL and SINUS_RHYTHM count as normal; every other grade, including the
            // hidden NOISE case, is styled as abnormal.
            if (record.gradeCode == HeartGradeEnum.NORMAL.gradeCode || record.gradeCode == HeartGradeEnum.SINUS_RHYTHM.gradeCode) {
                findViewById<TextView>(R.id.hrvLabel).backgroundTintList =
                    ColorStateList.valueOf(forColor(R.color.label_normal_bg))
                findViewById<TextView>(R.id.hrvLabel).setTextColor(forColor(R.color.label_normal))
                findViewById<TextView>(R.id.hrvLabel).setText(R.string.normal)
            } else {
                findViewById<TextView>(R.id.hrvLabel).backgroundTintList =
                    ColorStateList.valueOf(forColor(R.color.label_error_bg))
                findViewById<TextView>(R.id.hrvLabel).setTextColor(forColor(R.color.label_error))
                findViewById<TextView>(R.id.hrvLabel).setText(R.string.abnormal)
            }
        }

        // The empty card opens the PPG screen with no extras, while the valid card passes the
        // tab's date and index.
        findViewById<TextView>(R.id.emptyPpgItem).setOnClickListener {
            startActivity(Intent(this, HeartPpgDataXtActivity::class.java))
        }

        findViewById<ConstraintLayout>(R.id.validPPGItem).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // arg1 true marks a launch with a date: arg2 is the selected tab's calendar millis and
            // arg3 the tab index.
            val intent = Intent(this, HeartPpgDataXtActivity::class.java).apply {
                putExtra("arg1", true)
                putExtra("arg2", calList[selectedIndex].timeInMillis)
                putExtra("arg3", selectedIndex)
            }
            startActivity(intent)
        }

        findViewById<TextView>(R.id.emptyEcgItem).setOnClickListener {
            startActivity(Intent(this, HeartEcgSummaryXtActivity::class.java))
        }

        // Both ECG cards open the same screen with no extras, unlike the PPG and HRV cards.
        findViewById<ConstraintLayout>(R.id.validEcgItem).setOnClickListener {
            startActivity(Intent(this, HeartEcgSummaryXtActivity::class.java))
        }

        findViewById<TextView>(R.id.emptyHrvItem).setOnClickListener {
            startActivity(Intent(this, HeartHrvDataActivity::class.java))
        }

        findViewById<ConstraintLayout>(R.id.validHrvItem).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Same extras scheme as the PPG card: flag, the tab's calendar millis, and the tab
            // index.
            val intent = Intent(this, HeartHrvDataActivity::class.java).apply {
                putExtra("arg1", true)
                putExtra("arg2", calList[selectedIndex].timeInMillis)
                putExtra("arg3", selectedIndex)
            }
            startActivity(intent)
        }

        findViewById<MaterialButton>(R.id.hrHisRecord).setOnClickListener {
            startActivity(Intent(this, HeartHisRecordActivity::class.java))
        }

        findViewById<MaterialButton>(R.id.hrHisRecord2).setOnClickListener {
            // Forwards to the first history button so both buttons share one handler.
            findViewById<MaterialButton>(R.id.hrHisRecord).performClick()
        }

        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }

        // Items run through the branches in order; a contentType 0 item needs a non-empty
        // articleDuid and a contentType 1 item a non-empty link, and any other item does nothing
        // on tap.
        articleAdapter.setOnItemClickBlock { _, position, _ ->
            articleAdapter.getItem(position).apply {
                if (contentType == 0 && !articleDuid.isNullOrEmpty()) {
                    ShowWebActivity.showArticleByDuid(this@HeartDataSummaryActivity, articleDuid!!)
                    return@setOnItemClickBlock
                }
                if (contentType == 1 && !link.isNullOrEmpty()) {
                    ShowWebActivity.loadUrl(this@HeartDataSummaryActivity,
                        link!!,
                        forString(R.string.article_detail))
                    return@setOnItemClickBlock
                }
            }
        }
    }

    /**
     * Reloads on every resume, so returning from a detail screen refreshes all cards for the
     * current tab and date.
     */
    override fun onResume() {
        super.onResume()
        loadSummaryInfo()
    }

    /**
     * Each step is awaited in turn, so a slow request delays the ones after it; the progress
     * dialog is shown in one callback and dismissed in another around the whole block.
     */
    internal fun loadSummaryInfo(): Job = rxLifeScope.execute({
        loadStatusInfo()
        val (startTime, endTime) = getCurrentStartEnd()
        // The rating summary is requested here and awaited inside buildHeartRagingCard; a null
        // deferred leads to the empty rating card.
        val rsRagingDeferred = getRagingSummaryAsync("heart_rate", startTime, endTime)
        buildHeartRagingCard(rsRagingDeferred)
        loadHrSummaryInfo()
        loadHrvInfo()

        // Articles do not depend on the date or tab, so once the adapter holds items later reloads
        // skip this step.
        if (articleAdapter.itemCount > 0) return@execute
        val rsArticleListDeferred = getModuleArticle("Heart")
        // Looked up as nullable and used through let, so a layout without these views is
        // tolerated.
        val articleTitleLayout: FrameLayout? = findViewById(R.id.articleTitleLayout)
        val articleRv: RecyclerView? = findViewById(R.id.articleRecyclerView)
        // tryAwait yields null on failure, which falls into the same branch as an empty list and
        // hides the article section.
        val rsArticleList = rsArticleListDeferred?.tryAwait()
        if (rsArticleList.isNullOrEmpty()) {
            articleTitleLayout?.let { UIKit.gone(it) }
            articleRv?.let { UIKit.gone(it) }
        } else {
            articleTitleLayout?.let { UIKit.visible(it) }
            articleRv?.let { UIKit.visible(it) }
            articleAdapter.setData(rsArticleList)
        }
    }, null, {
        showProgressDialog(R.string.loading)
    }, {
        dismissProgressDialog()
    })

    //获取状态信息
    private suspend fun loadStatusInfo() {
        // dateRange is the tab index plus one, so day to year send 1 to 4, and dateStr is the
        // tab's calendar as yyyy-MM-dd.
        val index = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition

        val params = HashMap<String, Any?>().apply {
            put("cardType", "Heart")
            put("dateRange", index + 1)
            put("familyUserId", UserConfigMMKV.selectedFamilyId)
            put("mainUserId", UserConfigMMKV.user?.uid)
            put("dateStr", TimeKit.toPatternString(calList[index], "yyyy-MM-dd"))
        }
        // With REQUEST_NETWORK_FAILED_READ_CACHE the network is tried first and cached data is
        // used if it fails.
        val request1 = getRequest("/user/module/getHealthDataBox", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).getData<HealthBoxData>().await()

        // postValue is used because this runs in a coroutine; the observer then applies it on the
        // main thread.
        statusLiveData.postValue(request1)
    }

    //获取心率不同日期的统计数据
    private suspend fun loadHrSummaryInfo() {
        // Sends the same date parameters as loadStatusInfo, so both boxes describe the same
        // period.
        val index = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val params = HashMap<String, Any?>().apply {
            put("familyUserId", UserConfigMMKV.selectedFamilyId)
            put("mainUserId", UserConfigMMKV.user?.uid)
            put("cardType", "Heart")
            put("dateRange", index + 1)
            put("dateStr", TimeKit.toPatternString(calList[index], "yyyy-MM-dd"))
        }
        // One request returns all heart modules; getModuleData picks each by its key, and a
        // missing module posts null, which shows that card's empty view.
        val request1 = getRequest("/user/module/getMeasureDataBox", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).getList<ModuleData>().await()

        val hrModuleData = getModuleData(request1, "heart_rate")
        heartRateLiveData.postValue(hrModuleData?.itemData?.hrPack)

        val ppgModuleData = getModuleData(request1, "heart_ppg")
        ppgLiveData.postValue(ppgModuleData?.itemData?.ppgPack)

        val ecgModuleData = getModuleData(request1, "heart_ecg")
        ecgLiveData.postValue(ecgModuleData?.itemData?.ecgPack)

        // The next arrow is dimmed when the day, week or month diff of the selected calendar is
        // zero or less; on the year tab when its year is this year or later.
        findViewById<ImageView>(R.id.nextDate).alpha = when (index) {
            0 -> if (getDayDiff(calList[index]) <= 0) 0.5f else 1.0f
            1 -> if (getWeekDiff(calList[index]) <= 0) 0.5f else 1.0f
            2 -> if (getMonthDiff(calList[index]) <= 0) 0.5f else 1.0f
            else -> {
                val year = TimeKit.getYear(calList[index])
                if (year >= TimeKit.getYear(Calendar.getInstance())) {
                    0.5f
                } else {
                    1.0f
                }
            }
        }
        // Enabled state follows the alpha just set, so a dimmed 0.5 arrow ignores taps and a full
        // 1.0 arrow takes them.
        findViewById<ImageView>(R.id.nextDate).isEnabled =
            findViewById<ImageView>(R.id.nextDate).alpha > 0.5f
    }

    private suspend fun loadHrvInfo() {
        // Uses the same period bounds as the rating summary, and sends the selected family member
        // id as uid.
        val (startTime, endTime) = getCurrentStartEnd()
        val params = HashMap<String, Any?>().apply {
            put("uid", UserConfigMMKV.selectedFamilyId)
            put("startTimestamp", startTime)
            put("endTimestamp", endTime)
        }
        val request1 = getRequest("/ppg/ppg/hrv/list", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).getList<HRVResult>().await()

        // Records whose avgHrv isNullOrZero accepts are dropped; of the rest the last in list
        // order is posted, and an empty result posts null.
        hrvLiveData.postValue(request1.filter {
            !it.avgHrv.isNullOrZero()
        }.lastOrNull())
    }

    /**
     * A null entry, from no selection or a non-heart-rate point, resets only the value and time
     * text; the label keeps its last state.
     */
    private fun onHeartRateChartTouchInfo(entry: HeartRate? = null) {
        if (entry == null) {
            findViewById<TextView>(R.id.heartRateValue).text = "--"
            findViewById<TextView>(R.id.heartRateDate).text = "--:--"
            return
        }
        val index = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        // The normal/low/high label appears only on the day tab, where a single average is shown.
        findViewById<TextView>(R.id.heartRateLabel).isVisible = index == 0
        if (index == 0) {
            // Uses the truncated average: 60 to 100 is normal, 0 to 59 low, 101 to 999 high; 60
            // and 100 are matched first by the normal range.
            if (entry.avgValue.toInt() in 60..100) {
                findViewById<TextView>(R.id.heartRateLabel).backgroundTintList =
                    ColorStateList.valueOf(forColor(R.color.label_normal_bg))
                findViewById<TextView>(R.id.heartRateLabel).setTextColor(forColor(R.color.label_normal))
                findViewById<TextView>(R.id.heartRateLabel).setText(R.string.normal)
            } else if (entry.avgValue.toInt() in 0..60) {
                findViewById<TextView>(R.id.heartRateLabel).backgroundTintList =
                    ColorStateList.valueOf(forColor(R.color.label_error_bg))
                findViewById<TextView>(R.id.heartRateLabel).setTextColor(forColor(R.color.label_error))
                findViewById<TextView>(R.id.heartRateLabel).setText(R.string.hr_too_low)
            } else if (entry.avgValue.toInt() in 100..999) {
                findViewById<TextView>(R.id.heartRateLabel).backgroundTintList =
                    ColorStateList.valueOf(forColor(R.color.label_error_bg))
                findViewById<TextView>(R.id.heartRateLabel).setTextColor(forColor(R.color.label_error))
                findViewById<TextView>(R.id.heartRateLabel).setText(R.string.hr_too_high)
            }
        }
        findViewById<TextView>(R.id.heartRateValue).text = buildSpannedString {
            // Day tab shows the average; other tabs show a range, for example min 58.9 and max
            // 121.4 become "58 ~ 121" after toInt truncation.
            val content = if (index == 0) {
                entry.avgValue.toInt().toString()
            } else {
                val min = entry.minValue.toInt()
                val max = entry.maxValue.toInt()
                "$min ~ $max"
            }
            inSpans(StyleSpan(Typeface.BOLD)) {
                append(content)
            }
            // The unit is drawn at 16/30 of the text size, about 0.53, after the bold number.
            inSpans(RelativeSizeSpan(16 / 30f)) {
                append(forString(R.string.beats_per_min))
            }
        }
        // The time format follows the tab: hours and minutes for a day, a full date for week and
        // month, year and month for the year tab.
        findViewById<TextView>(R.id.heartRateDate).text = when (index) {
            0 -> TimeKit.toPatternString(entry.recordTime, "HH:mm")
            1 -> TimeKit.toPatternString(entry.recordTime,
                forString(R.string.yyyy_mm_dd))

            2 -> TimeKit.toPatternString(entry.recordTime,
                forString(R.string.yyyy_mm_dd))

            else -> {
                TimeKit.toPatternString(entry.recordTime,
                    forString(R.string.yyyy_mm))
            }
        }
    }

    /**
     * Takes the deferred started in loadSummaryInfo, so the request can start before this awaits
     * it.
     */
    private suspend fun buildHeartRagingCard(ragingDeferred: Deferred<RagingSummary>?) {
        val rsRaging = ragingDeferred?.tryAwait()
        // True when the summary is null (failed or missing) or reports isEmpty, and then the card
        // returns to the "-" placeholders.
        if (rsRaging?.isEmpty != false) {
            setRagingStaticTitle(findViewById(R.id.headAbnormalCount), "-", true)
            setRagingStaticTitle(findViewById(R.id.headNormalCount), "-", false)
            fillHeadPieChartData(findViewById(R.id.headPieChart))
            return
        }

        // Each side sums the counts of its risk list, and a null list counts as 0.
        val normalCount = rsRaging.normalRiskList?.sumOf { it.count } ?: 0
        val abnormalCount = rsRaging.abnormalRiskList?.sumOf { it.count } ?: 0

        setRagingStaticTitle(findViewById(R.id.headAbnormalCount), "$abnormalCount", true)
        // The second title gets the total of both sides: 3 abnormal and 5 normal show 3 and 8.
        setRagingStaticTitle(findViewById(R.id.headNormalCount), "${abnormalCount + normalCount}",
            false)
        fillHeadPieChartData(findViewById(R.id.headPieChart),
            "heart_rate",
            rsRaging.abnormalRiskList, normalCount)
    }

    /**
     * Bounds come from the selected tab's own calendar: whole day, week, month, or any other index
     * as a year.
     */
    internal fun getCurrentStartEnd(): Pair<Long, Long> {
        val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        return when (selectedIndex) {
            0 -> TimeKit.startTimeInMillisOfToday(calList[selectedIndex]) to TimeKit.endTimeInMillisOfToday(
                calList[selectedIndex])

            1 -> getWeekFirstDayTime(calList[selectedIndex]) to getWeekLastDayTime(calList[selectedIndex])
            2 -> getMonthFirstDayTime(calList[selectedIndex]) to getMonthLastDayTime(calList[selectedIndex])
            else -> {
                getYearFirstDayTime(calList[selectedIndex]) to getYearLastDayTime(calList[selectedIndex])
            }
        }
    }

    /**
     * A null tab is ignored; otherwise the date text, the visible chart and the data all switch to
     * this tab's calendar.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab ?: return

        val selectedIndex = tab.position

        findViewById<TextView>(R.id.selectedDate).text = getStrBySelect(
            calList[selectedIndex],
            selectedIndex
        )

        // Only the chart at the selected index stays visible, so the four charts behave as one
        // view per period.
        heartRateChartList.forEachIndexed { index, chart ->
            chart.isVisible = selectedIndex == index
        }
        loadSummaryInfo()
    }

    /**
     * Reselecting the current tab does not reload.
     */
    override fun onTabUnselected(p0: TabLayout.Tab?) {}
    override fun onTabReselected(p0: TabLayout.Tab?) {}

    /**
     * The value is rounded with roundToInt (72.5 becomes 73), shown bold at 26/12 of the size, and
     * null shows "--".
     */
    private fun buildHeartRateStaticText(hr: Double?, subtitle: String) = buildSpannedString {
        inSpans(StyleSpan(Typeface.BOLD)) { // 文字加粗
            inSpans(RelativeSizeSpan(26 / 12f)) {
                append(hr?.roundToInt()?.toString() ?: "--").appendLine()
            }
        }
        // Subtitle and unit lines take the theme's text_4 attribute color.
        inSpans(ForegroundColorSpan(ResKit.forAttrColor(this@HeartDataSummaryActivity, R.attr.text_4))) {
            append(subtitle).appendLine()
            append(forString(R.string.heart_rate_unit_subtitle)).appendLine()
        }
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        // Points whose data is not a HeartRate become null, which resets the readout.
        val entry = e?.data as? HeartRate
        onHeartRateChartTouchInfo(entry)
    }

    override fun onNothingSelected() {
        // Clearing the chart selection resets the value and time text to placeholders.
        onHeartRateChartTouchInfo()
    }
}
