/*
 * Shows a temperature summary screen with day, week, month and year tabs. Each tab has its own
 * Calendar and line chart, so switching tabs keeps the date last chosen for that range. The
 * selected tab position is the shared switch: the date label, the next-date button, share, the
 * detail screen, the touch readout and the evaluation request all branch on it as 0 day, 1 week, 2
 * month and anything else year. onResume refreshes chart data and button state through onSetDate,
 * then loads related articles while a progress dialog is shown. Chart point selection feeds
 * setTouchInfo, and setEvaluateInfo fills the score card, the counts and the head pie chart from
 * two network calls.
 */
package com.mellabex.health.module.data.temperature

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.bold
import androidx.core.view.forEachIndexed
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.gone
import com.zenlenix.jkit.round
import com.zenlenix.jkit.visible
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.Temperature
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.checkMemberEquity
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getRagingSummaryAsync
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillHeadPieChartData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import com.mellabex.health.tools.setHeadEvaluatePieChartStyle
import com.mellabex.health.tools.setXtTemperatureDailyChartStyle
import java.util.Calendar
import kotlinx.coroutines.Job
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class TemperatureDataSummaryXtActivity : CommonActivity() {

    override fun setViewLayout() = R.layout.activity_temperature_data_summary_xt

    /**
     * Receives the result of InputTemperatureActivity. Any result other than RESULT_OK is ignored,
     * and so is a result with a null data Intent. An Intent without arg1 still yields 0L, so
     * dayCalendar is set to that value.
     */
    private val launchInputTemperature = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }

        val time = it.data?.getLongExtra("arg1", 0L) ?: return@registerForActivityResult
        dayCalendar.timeInMillis = time
        // Calling onResume directly reuses its refresh path: chart fetch, date button state and
        // the article reload, now for the returned day.
        onResume()
    }

    var loadChartJob: Job? = null

    /**
     * Captured once when the activity is created, so the next-date limit in changeDateButtonStatus
     * compares against that moment rather than the live clock.
     */
    private val nowCalendar = Calendar.getInstance()

    /**
     * Each range keeps its own Calendar, and all of them start at the current time. The tab
     * position picks which one drives labels, requests and sharing.
     */
    val dayCalendar: Calendar = Calendar.getInstance()

    val weekCalendar: Calendar = Calendar.getInstance()

    val monthCalendar: Calendar = Calendar.getInstance()

    val yearCalendar: Calendar = Calendar.getInstance()

    private lateinit var articleAdapter: ArticleAdapter

    val dayStr: String
        get() {
            return TimeKit.toPatternString(dayCalendar.timeInMillis, forString(R.string.yyyy_mm_dd))
        }

    /**
     * Formats a copy of weekCalendar, so whatever the week helpers do to the Calendar they receive
     * leaves weekCalendar itself untouched. The start uses the yyyy_mm_dd resource pattern and the
     * end uses the shorter mm_dd_date_format pattern.
     */
    val weekStr: String
        get() {
            val c = Calendar.getInstance()
            c.timeInMillis = weekCalendar.timeInMillis

            val startTime = getWeekFirstDayTime(c)
            val endTime = getWeekLastDayTime(c)

            val start = TimeKit.toPatternString(startTime, forString(R.string.yyyy_mm_dd))
            val end = TimeKit.toPatternString(endTime, forString(R.string.mm_dd_date_format))
            return "$start ~ $end"
        }

    val monthStr: String
        get() {
            return TimeKit.toPatternString(monthCalendar, forString(R.string.yyyy_mm))
        }

    val yearStr: String
        get() {
            // The pattern is the year digits followed by the localized year word from resources.
            return TimeKit.toPatternString(yearCalendar, "yyyy${forString(R.string.year)}")
        }

    override fun initialize() {
        setAppBarTitle(R.string.temperature_health_dynamic)

        findViewById<View>(R.id.chartLoadingLayout).setBackgroundColor(forColor(R.color.transparent))

        // 日
        findViewById<LineChart>(R.id.chartDaily).run {
            // All four charts get the same style helper, each together with the enclosing
            // NestedScrollView.
            setXtTemperatureDailyChartStyle(this@TemperatureDataSummaryXtActivity,
                this, this@TemperatureDataSummaryXtActivity.findViewById<NestedScrollView>(R.id.nestedScrollView))
        }

        // 周
        findViewById<LineChart>(R.id.chartWeekly).run {
            setXtTemperatureDailyChartStyle(this@TemperatureDataSummaryXtActivity,
                this, this@TemperatureDataSummaryXtActivity.findViewById<NestedScrollView>(R.id.nestedScrollView))
        }

        // 月
        findViewById<LineChart>(R.id.chartMonthly).run {
            setXtTemperatureDailyChartStyle(this@TemperatureDataSummaryXtActivity,
                this, this@TemperatureDataSummaryXtActivity.findViewById<NestedScrollView>(R.id.nestedScrollView))
        }

        // 年
        findViewById<LineChart>(R.id.chartYearly).run {
            setXtTemperatureDailyChartStyle(this@TemperatureDataSummaryXtActivity,
                this, this@TemperatureDataSummaryXtActivity.findViewById<NestedScrollView>(R.id.nestedScrollView))
        }

        // articleAdapter is lateinit, so it must be assigned here before bindEvent or onResume
        // touches it. It starts with null data, and onResume supplies the article list.
        articleAdapter = ArticleAdapter(null, this@TemperatureDataSummaryXtActivity, R.layout.item_rv_article)

        findViewById<RecyclerView>(R.id.articleRecyclerView).apply {
            adapter = articleAdapter
        }

        // Style is applied first. The following call with default arguments gives the pie chart
        // its initial content until setEvaluateInfo fills it with real counts.
        findViewById<PieChart>(R.id.headPieChart).run {
            setHeadEvaluatePieChartStyle(this)
        }

        findViewById<PieChart>(R.id.headPieChart).run {
            fillHeadPieChartData()
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<ImageView>(R.id.appBarCalendar).setOnClickListener {
            startActivity(Intent(this, TemperatureDailyDataListActivity::class.java))
        }

        // Shares the time held by the calendar behind the selected tab. Any position outside 0–2,
        // including -1 when no tab is selected, uses the year calendar.
        findViewById<ImageView>(R.id.appBarShare).setOnClickListener {
            val selected = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            val shareTime = when (selected) {
                0 -> dayCalendar.timeInMillis
                1 -> weekCalendar.timeInMillis
                2 -> monthCalendar.timeInMillis
                else -> yearCalendar.timeInMillis
            }
            shareHealthModule(this, "Temperature", shareTime)
        }

        // Opens a fixed explanatory page in the in-app web view.
        findViewById<ImageView>(R.id.healthDesc).setOnClickListener {
            ShowWebActivity.loadUrl(this@TemperatureDataSummaryXtActivity, "https://info.sample-vendor.example/news/index.html?articleDuid=61540b455d804213b4b4f132e040f4ec")
        }

        // 数据类型
        findViewById<TabLayout>(R.id.dateTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Shows only the chart container child whose index equals the tab position, so the
            // children of chartViewContainer must be ordered day, week, month, year like the tabs.
            // changeDateButtonStatus later writes the same label text again.
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<FrameLayout>(R.id.chartViewContainer).forEachIndexed { position, v ->
                    v.isVisible = tab.position == position
                }

                findViewById<TextView>(R.id.selectedDate).text = when (tab.position) {
                    0 -> dayStr
                    1 -> weekStr
                    2 -> monthStr
                    else -> yearStr
                }

                fetchChartData()
                changeDateButtonStatus()
            }

            // Reselecting the current tab does nothing, so tapping it again triggers no refetch.
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })

        // checkMemberEquity(50) gates the detail screen; a false result ends the coroutine without
        // opening anything. Otherwise the same range mapping used in setEvaluateInfo turns the
        // active calendar into start and end millis, passed as arg1 and arg2.
        findViewById<ConstraintLayout>(R.id.tempLatestInfoLayout).setOnClickListener {
            rxLifeScope.launch {
                // 判断会员权益
                if (!this@TemperatureDataSummaryXtActivity.checkMemberEquity(50)) {
                    return@launch
                }

                val (startTime, endTime) = when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
                    0 -> TimeKit.startTimeInMillisOfToday(dayCalendar) to TimeKit.endTimeInMillisOfToday(dayCalendar)
                    1 -> getWeekFirstDayTime(weekCalendar) to getWeekLastDayTime(weekCalendar)
                    2 -> getMonthFirstDayTime(monthCalendar) to getMonthLastDayTime(monthCalendar)
                    else -> getYearFirstDayTime(yearCalendar) to getYearLastDayTime(yearCalendar)
                }

                val intent = Intent(this@TemperatureDataSummaryXtActivity, TemperatureRagingDetailActivity::class.java)
                intent.putExtra("arg1", startTime)
                intent.putExtra("arg2", endTime)
                startActivity(intent)
            }
        }

        findViewById<TextView>(R.id.headChartCenterButton).setOnClickListener {
            // Goes through launchInputTemperature so that a saved reading moves dayCalendar and
            // refreshes the screen.
            launchInputTemperature.launch(Intent(this@TemperatureDataSummaryXtActivity, InputTemperatureActivity::class.java))
        }

        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            previous()
        }

        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            pickDate()
        }

        // nextDate is disabled and dimmed by changeDateButtonStatus once the active range reaches
        // the present.
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            next()
        }

        // One listener serves all four charts. Every chart shares the same touch readout, and
        // setTouchInfo reads the selected tab to decide which fields to show.
        listOf(
            findViewById<LineChart>(R.id.chartDaily),
            findViewById<LineChart>(R.id.chartWeekly),
            findViewById<LineChart>(R.id.chartMonthly),
            findViewById<LineChart>(R.id.chartYearly)
        ).forEach {
            it.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry, h: Highlight) {
                    // An entry whose data is not a Temperature resets the readout. return
                    // setTouchInfo() both clears the readout and leaves onValueSelected, since
                    // both functions return Unit.
                    val value = (e.data as? Temperature) ?: return setTouchInfo()
                    setTouchInfo(value.recordTime, value.avgValue, value.minValue, value.maxValue)
                }

                override fun onNothingSelected() {
                    setTouchInfo()
                }
            })
        }

        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }

        // contentType 0 opens the article by its id, and contentType 1 opens its link with an
        // article-detail title. An empty id or link, or any other content type, does nothing.
        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val item = articleAdapter.getItem(position)
            if (item.contentType == 0) {
                val duid = item.articleDuid
                if (!duid.isNullOrEmpty()) {
                    ShowWebActivity.showArticleByDuid(this, duid)
                    return@setOnItemClickBlock
                }
            }

            if (item.contentType == 1) {
                val link = item.link
                if (!link.isNullOrEmpty()) {
                    ShowWebActivity.loadUrl(this, link, forString(R.string.article_detail))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onSetDate runs first inside the launched block, and then the article request is awaited.
        // The last two arguments show and dismiss the loading dialog around the block.
        rxLifeScope.execute({
            onSetDate()
            // 加载模块相关文章
            val loadArticle = getModuleArticle("Temperature")
            val articleTitleLayout = findViewById<FrameLayout>(R.id.articleTitleLayout)
            val recyclerView = findViewById<RecyclerView>(R.id.articleRecyclerView)
            // tryAwait yields null when the request fails. A null, failed or empty result hides
            // both the article title and the list instead of showing an empty section.
            val articleList = loadArticle?.tryAwait()
            if (articleList.isNullOrEmpty()) {
                articleTitleLayout?.gone()
                recyclerView?.gone()
            } else {
                articleTitleLayout?.visible()
                recyclerView?.visible()
                articleAdapter.setData(articleList)
            }
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }

    /**
     * Refreshes the active tab: chart data first, then the date label and the next-button state.
     */
    fun onSetDate() {
        fetchChartData()
        changeDateButtonStatus()
    }

    /**
     * Rewrites the label and decides whether moving forward is allowed. Each branch builds a
     * comparable integer key for now and for the tab's calendar. Because the fields are
     * zero-padded, yyyyMMdd and yyyyMM strings compare numerically in calendar order.
     */
    private fun changeDateButtonStatus() {
        when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
            0 -> {
                findViewById<TextView>(R.id.selectedDate).text = dayStr
                findViewById<ImageView>(R.id.nextDate).isEnabled =
                    TimeKit.toPatternString(nowCalendar, "yyyyMMdd").toInt() >
                            TimeKit.toPatternString(dayCalendar, "yyyyMMdd").toInt()
            }
            1 -> {
                findViewById<TextView>(R.id.selectedDate).text = weekStr
                // Week key is the yyyyMM value times 100 plus WEEK_OF_MONTH, so a week index of
                // 1–6 fills the last two digits. Week 1 of the next month beats week 5 of this one
                // because the month part adds 100. The key comes from the day each Calendar holds,
                // not from the week's first day.
                findViewById<ImageView>(R.id.nextDate).isEnabled =
                    TimeKit.toPatternString(nowCalendar, "yyyyMM")
                        .toInt() * 100 + nowCalendar.get(Calendar.WEEK_OF_MONTH) >
                            TimeKit.toPatternString(weekCalendar, "yyyyMM")
                                .toInt() * 100 + weekCalendar.get(Calendar.WEEK_OF_MONTH)
            }
            2 -> {
                findViewById<TextView>(R.id.selectedDate).text = monthStr
                findViewById<ImageView>(R.id.nextDate).isEnabled =
                    TimeKit.toPatternString(nowCalendar, "yyyyMM").toInt() >
                            TimeKit.toPatternString(monthCalendar, "yyyyMM").toInt()
            }
            else -> {
                findViewById<TextView>(R.id.selectedDate).text = yearStr
                findViewById<ImageView>(R.id.nextDate).isEnabled =
                    TimeKit.getYear(nowCalendar) > TimeKit.getYear(yearCalendar)
            }
        }

        // Besides disabling it, the button is drawn at half opacity so the limit is visible.
        findViewById<ImageView>(R.id.nextDate).alpha = if (findViewById<ImageView>(R.id.nextDate).isEnabled) 1f else 0.5f
    }

    /**
     * Fills the touch readout for a chart point. The day tab shows one average with a status
     * label, while other tabs show separate max and min boxes. Zero or negative values are the
     * no-selection case and render as "--".
     */
    fun setTouchInfo(time: Long = 0L, avg: Double = 0.0, min: Double = 0.0, max: Double = 0.0) {
        findViewById<TextView>(R.id.subModuleData1).isVisible =
            findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0
        // The status label appears only on the day tab and only for a positive average, so the
        // reset call hides it.
        findViewById<TextView>(R.id.tempLabel).isVisible =
            findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0 && avg > 0
        findViewById<TextView>(R.id.subMaxTemp).isVisible =
            findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition != 0
        findViewById<TextView>(R.id.subMinTemp).isVisible =
            findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition != 0

        if (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 0) {
            // A time of zero or less shows "--:--" instead of formatting it.
            findViewById<TextView>(R.id.dataPointTime).text = if (time <= 0) "--:--" else TimeKit.toPatternString(time, "HH:mm")

            findViewById<TextView>(R.id.subModuleData1).run {
                text = SpannableStringBuilder().run {
                    bold {
                        append(if (avg <= 0) "--" else avg.round())
                    }
                    // Only the "°C" unit gets the half size and the theme text_4 colour, because
                    // both spans start at the length measured before it was appended.
                    var o = RelativeSizeSpan(0.5f)
                    var c = ForegroundColorSpan(ResKit.forAttrColor(this@TemperatureDataSummaryXtActivity, R.attr.text_4))
                    val start = length
                    append("°C")
                    setSpan(c, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(o, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    SpannedString(this)
                }
            }

            when {
                // Below 36 is too low, above 37.2 is too high, and anything from 36 up to 37.2
                // inclusive is normal. For example, 37.2 is normal and 37.3 is too high. With avg
                // 0 the low branch runs, but the label is already hidden.
                avg < 36 -> {
                    findViewById<TextView>(R.id.tempLabel).apply {
                        backgroundTintList = ColorStateList.valueOf(forColor(R.color.label_error_bg))
                        setTextColor(forColor(R.color.label_error))
                        setText(R.string.too_low)
                    }
                }

                avg > 37.2 -> {
                    findViewById<TextView>(R.id.tempLabel).apply {
                        backgroundTintList = ColorStateList.valueOf(forColor(R.color.label_error_bg))
                        setTextColor(forColor(R.color.label_error))
                        setText(R.string.too_high)
                    }
                }

                else -> {
                    findViewById<TextView>(R.id.tempLabel).apply {
                        backgroundTintList = ColorStateList.valueOf(forColor(R.color.label_normal_bg))
                        setTextColor(forColor(R.color.label_normal))
                        setText(R.string.normal)
                    }
                }
            }

            // Ends the day path so the max/min boxes below are left untouched.
            return
        }

        // The year tab (position 3) uses the month-level pattern; the week and month tabs use the
        // day-level pattern.
        findViewById<TextView>(R.id.dataPointTime).text =
            TimeKit.toPatternString(time, forString(if (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition == 3) R.string.temp_yyyy_mm else R.string.temp_yyyy_mm_dd))

        // Builds a half-size label line, then the bold value, then a half-size unit. Each span's
        // start is taken just before its own text is appended.
        findViewById<TextView>(R.id.subMaxTemp).run {
            text = SpannableStringBuilder().run {
                var start = length
                var o = RelativeSizeSpan(0.5f)
                append(forString(R.string.max_temp)).append('\n')
                setSpan(o, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                bold {
                    append(if (max <= 0) "--" else max.round())
                }

                start = length
                o = RelativeSizeSpan(0.5f)
                append("°C")
                setSpan(o, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                SpannedString(this)
            }
        }

        findViewById<TextView>(R.id.subMinTemp).run {
            text = SpannableStringBuilder().run {
                var start = length
                var o = RelativeSizeSpan(0.5f)
                append(forString(R.string.min_temp)).append('\n')
                setSpan(o, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                bold {
                    append(if (min <= 0) "--" else min.round())
                }

                start = length
                o = RelativeSizeSpan(0.5f)
                append("°C")
                setSpan(o, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                SpannedString(this)
            }
        }
    }

    /**
     * 加载图表数据
     */
    private fun fetchChartData() {
        // Positions outside 0–3, such as -1 with no tab selected, fetch nothing here, unlike the
        // other tab switches that treat them as year.
        when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
            // 日
            0 -> {
                fetchDailyData()
            }
            // 周
            1 -> {
                fetchWeeklyData()
            }
            // 月
            2 -> {
                fetchMonthlyData()
            }
            // 年
            3 -> {
                fetchYearlyData()
            }
        }
    }

    /**
     * Loads the evaluation for the active range and updates the score card, the counts and the pie
     * chart. It must run in a coroutine because it suspends on two requests.
     */
    suspend fun setEvaluateInfo() {
        // 接口获取评估状态
        val map = hashMapOf<String, Any?>().apply {
            // dateRange is the tab position plus one, so day 1, week 2, month 3 and year 4.
            // dateStr is always a full yyyy-MM-dd date taken from that tab's calendar.
            val interval = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition + 1
            put("cardType", "Temperature")
            put("dateRange", interval)
            put("familyUserId", UserConfigMMKV.getSelectedFamilyId())
            put("mainUserId", UserConfigMMKV.getUser()?.uid)
            put("dateStr", when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
                0 -> TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
                1 -> TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd")
                2 -> TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd")
                else -> TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd")
            })
        }
        // The cache mode falls back to the cached response when the network request fails. await
        // throws if neither succeeds, which stops the rest of this method.
        val evaluate = getRequest(
            "/user/module/getHealthDataBox", map, false,
            false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyDataParser<HealthBoxData>() {}).await()

        // 更新评分卡片
        setStatusInfo(this, "Temperature", evaluate, findViewById(R.id.evaluateStatusLayout))

        // 隐患与正常数量
        val (startTime, endTime) = when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
            0 -> TimeKit.startTimeInMillisOfToday(dayCalendar) to TimeKit.endTimeInMillisOfToday(dayCalendar)
            1 -> getWeekFirstDayTime(weekCalendar) to getWeekLastDayTime(weekCalendar)
            2 -> getMonthFirstDayTime(monthCalendar) to getMonthLastDayTime(monthCalendar)
            else -> getYearFirstDayTime(yearCalendar) to getYearLastDayTime(yearCalendar)
        }

        // Unlike the evaluation call, a failed or missing summary gives null here, and each count
        // falls back to 0. For example, abnormal counts of 2 and 1 plus a normal count of 5 give
        // abnormalCount 3 and totalCount 8.
        val summary = getRagingSummaryAsync("tw", startTime, endTime)?.tryAwait()
        val abnormalCount = summary?.abnormalRiskList?.map { it.count }?.sum() ?: 0
        val normalCount = summary?.normalRiskList?.map { it.count }?.sum() ?: 0
        val totalCount = abnormalCount + normalCount
        findViewById<TextView>(R.id.headAbnormalCount).run {
            text = SpannableStringBuilder().run {
                append(forString(R.string.abnormal)).append('\n')
                // Only the number is enlarged 1.5 times and coloured with the error colour; the
                // label and the times suffix keep the default style.
                val c = ForegroundColorSpan(forColor(R.color.label_error))

                val start = length
                val o = RelativeSizeSpan(1.5f)
                append(abnormalCount.toString())
                setSpan(o, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(c, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                append(forString(R.string.times))

                SpannedString(this)
            }
        }
        // Despite the view id, this shows the total of abnormal and normal measurements under the
        // measurement-evaluation label.
        findViewById<TextView>(R.id.headNormalCount).run {
            text = SpannableStringBuilder().run {
                append(forString(R.string.measurement_evaluation)).append('\n')
                val o = RelativeSizeSpan(1.5f)
                val start = length
                append(totalCount.toString())
                setSpan(o, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                append(forString(R.string.times))

                SpannedString(this)
            }
        }
        findViewById<PieChart>(R.id.headPieChart).run {
            // The pie receives the abnormal list itself, plus the normal count rather than the
            // total.
            fillHeadPieChartData("tw", summary?.abnormalRiskList, normalCount)
        }
    }
}
