/*
 * Shows pulse-wave (PPG) measurement statistics and records for a chosen day, week, month or year.
 * A tab picks the granularity and shows the matching child of chartViewContainer; the date arrows
 * and picker move that granularity's own Calendar. onSetDate is the central step: doExtra calls it
 * at start and every tab selection calls it again, so it fetches chart data, shows or hides the
 * value group, and updates the date label and next button. The record list pages through
 * SmartRefreshLayout: a refresh replaces the list with up to 30 records in the current range, and
 * load more appends pages keyed by the last record's assessTime. getTimeRangePair turns the
 * selected tab's Calendar into the min/max bounds that both requests send.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.forEachIndexed
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.EnumPPGRaging
import com.mellabex.health.entity.PPGList
import com.mellabex.health.entity.PpgCountItem
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import com.mellabex.health.tools.setMeasureCountPpgChartStyle
import com.mellabex.health.tools.setPpgCountBarChartStyle
import com.mellabex.health.tools.setPpgPieChartStyle
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import java.util.Calendar
import java.util.HashMap
import kotlinx.android.synthetic.main.item_rv_ppg_measure_result.*
import kotlinx.coroutines.Job
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class HeartPpgDataXtActivity : CommonActivity() {

    /**
     * Lazy, so the extra is read on first access rather than at construction.
     */
    private val hasHistoryData by lazy { intent.getBooleanExtra("arg1", false) }
    /**
     * Without an "arg2" extra this falls back to the time of first access.
     */
    private val latestDateWithData by lazy { intent.getLongExtra("arg2", System.currentTimeMillis()) }
    /**
     * Without an "arg3" extra this is 0, the first (daily) tab.
     */
    private val dateTabIndex by lazy { intent.getIntExtra("arg3", 0) }

    /**
     * Set once at construction; changeDateButtonStatus compares each selected period against it to
     * decide whether the next-date button is enabled.
     */
    private val nowCalendar: Calendar = Calendar.getInstance()

    /**
     * Each granularity keeps its own Calendar, so moving one tab's date leaves the other tabs'
     * dates where they were.
     */
    val dayCalendar: Calendar = Calendar.getInstance()
    val dayStr: String
        get() = TimeKit.toPatternString(dayCalendar.timeInMillis, "yyyy-MM-dd")

    val weekCalendar: Calendar = Calendar.getInstance()

    val weekStr: String
        get() {
            // setToMin and setToMax are called on this copy, never on weekCalendar itself.
            val tempCalendar = Calendar.getInstance()
            tempCalendar.timeInMillis = weekCalendar.timeInMillis

            val min = TimeKit.setToMin(tempCalendar, Calendar.DAY_OF_WEEK).timeInMillis
            val max = TimeKit.setToMax(tempCalendar, Calendar.DAY_OF_WEEK).timeInMillis
            return "${TimeKit.toPatternString(min, "yyyy-MM-dd")} ~ ${TimeKit.toPatternString(max, "yyyy-MM-dd")}"
        }

    val monthCalendar: Calendar = Calendar.getInstance()
    val monthStr: String
        get() = TimeKit.toPatternString(monthCalendar, "yyyy-MM")

    val yearCalendar: Calendar = Calendar.getInstance()
    val yearStr: String
        get() = TimeKit.toPatternString(yearCalendar, "yyyy")

    /**
     * Assigned in initialize, and bindEvent registers its click block, so initialize has to run
     * before bindEvent.
     */
    lateinit var adapter: HeartPpgDataAdapter

    var loadChartJob: Job? = null

    override fun setViewLayout(): Int {
        return R.layout.activity_xt_heart_ppg_data
    }

    override fun initialize() {
        setAppBarTitle(R.string.pulse_wave_head_title)

        setAppBarOptionButton(R.drawable.ic_info)

        adapter = HeartPpgDataAdapter(this)
        adapter.setData(null)

        findViewById<RecyclerView>(R.id.ppgDataList).adapter = adapter

        //初始化日期
        dayCalendar.timeInMillis = latestDateWithData
        // All four period Calendars start on the same instant, so each tab first shows the period
        // that contains it.
        weekCalendar.timeInMillis = latestDateWithData
        monthCalendar.timeInMillis = latestDateWithData
        yearCalendar.timeInMillis = latestDateWithData

        //图表样式设置
        setPpgPieChartStyle(this, findViewById<PieChart>(R.id.chartDaily))
        setPpgCountBarChartStyle(this, findViewById<BarChart>(R.id.chartWeekly), findViewById<NestedScrollView>(R.id.nestedScrollView))
        setPpgCountBarChartStyle(this, findViewById<BarChart>(R.id.chartMonthly), findViewById<NestedScrollView>(R.id.nestedScrollView))
        setPpgCountBarChartStyle(this, findViewById<BarChart>(R.id.chartYearly), findViewById<NestedScrollView>(R.id.nestedScrollView))
        setMeasureCountPpgChartStyle(this, findViewById<PieChart>(R.id.measurePieChart))

        // Nothing here relies on the tab listener from bindEvent to show the right chart; the loop
        // below sets chart visibility directly for a non-default tab.
        findViewById<TabLayout>(R.id.tabLayout).selectTab(findViewById<TabLayout>(R.id.tabLayout).getTabAt(dateTabIndex))
        //如果指定了某个粒度的数据，则先刷新一下图表
        if (dateTabIndex > 0){
            // Child index is matched to tab position, so dateTabIndex 2 leaves only the third
            // child visible; for 0 the layout's own visibility is kept.
            findViewById<FrameLayout>(R.id.chartViewContainer).forEachIndexed { index, view ->
                view.visibility = if (index == dateTabIndex) View.VISIBLE else View.GONE
            }
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            ShowWebActivity.loadUrl(this, "https://info.health-news.example/news/index.html?articleDuid=253fa4bd7cb94fd5a1c6d7b70cc3eaf5")
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refreshContent()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            loadMoreContent()
        }

        //设置日期切换
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Same index-to-position rule as in initialize, then onSetDate loads data for the
                // newly selected period.
                findViewById<FrameLayout>(R.id.chartViewContainer).forEachIndexed { index, view ->
                    view.visibility = if (tab.position == index) View.VISIBLE else View.GONE
                }
                onSetDate()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })

        //图表的触摸事件
        findViewById<BarChart>(R.id.chartWeekly).setOnChartValueSelectedListener(object : OnChartValueSelectedListener{
            // stackIndex tells which stacked segment was touched; setTouchInfo turns it into the
            // matching count, and all three bar charts use the same mapping.
            override fun onValueSelected(e: Entry, h: Highlight) {
                setTouchInfo(e.data as? PpgCountItem, h.stackIndex)
            }

            // Clearing the selection puts the readout back to its placeholders.
            override fun onNothingSelected() {
                setTouchInfo(null)
            }
        })
        findViewById<BarChart>(R.id.chartMonthly).setOnChartValueSelectedListener(object : OnChartValueSelectedListener{
            override fun onValueSelected(e: Entry, h: Highlight) {
                setTouchInfo(e.data as? PpgCountItem, h.stackIndex)
            }

            override fun onNothingSelected() {
                setTouchInfo(null)
            }
        })
        findViewById<BarChart>(R.id.chartYearly).setOnChartValueSelectedListener(object : OnChartValueSelectedListener{
            override fun onValueSelected(e: Entry, h: Highlight) {
                setTouchInfo(e.data as? PpgCountItem, h.stackIndex)
            }

            override fun onNothingSelected() {
                setTouchInfo(null)
            }
        })

        //设置日期切换
        findViewById<ImageView>(R.id.previousDate).setOnClickListener { previous() }
        findViewById<ImageView>(R.id.nextDate).setOnClickListener { next() }
        findViewById<TextView>(R.id.selectedDate).setOnClickListener { pickDate() }

        //设置列表点击
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            // Opens the detail screen with the tapped record's group, average, minimum and maximum
            // heart rate, time and pid.
            HeartPpgDetailXtActivity.showDetail(this,
                item.odsGroup, item.avgHeart, item.minHr, item.maxHr, item.assessTime, item.pid)
        }
    }

    override fun doExtra() {
        onSetDate()
    }

    /**
     * Order per call: start the fetch for the current tab, show dataValueGroup only for week,
     * month and year (tab 0 hides it), then update the label and next button.
     */
    fun onSetDate() {
        //加载统计数据
        fetchChartData()

        //显示统计详情
        findViewById<Group>(R.id.dataValueGroup).visibility = if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition != 0)
            View.VISIBLE
        else
            View.GONE

        //按钮状态改变
        changeDateButtonStatus()
    }

    /**
     * Next is enabled only while the selected period lies before the current one, comparing
     * integers built from date patterns, e.g. yyyyMMdd of now against yyyyMMdd of dayCalendar on
     * the daily tab.
     */
    private fun changeDateButtonStatus() {
        when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
            0 -> {
                findViewById<TextView>(R.id.selectedDate).text = dayStr
                findViewById<ImageView>(R.id.nextDate).isEnabled = TimeKit.toPatternString(nowCalendar, "yyyyMMdd").toInt() > TimeKit.toPatternString(dayCalendar, "yyyyMMdd").toInt()
            }
            1 -> {
                findViewById<TextView>(R.id.selectedDate).text = weekStr
                // The week key is yyyyMM * 100 + WEEK_OF_MONTH; WEEK_OF_MONTH stays below 100, so
                // the month decides first and the week number only breaks ties within a month.
                findViewById<ImageView>(R.id.nextDate).isEnabled = TimeKit.toPatternString(nowCalendar, "yyyyMM").toInt() * 100 + nowCalendar[Calendar.WEEK_OF_MONTH] >
                        TimeKit.toPatternString(weekCalendar, "yyyyMM").toInt() * 100 + weekCalendar[Calendar.WEEK_OF_MONTH]
            }
            2 -> {
                findViewById<TextView>(R.id.selectedDate).text = monthStr
                findViewById<ImageView>(R.id.nextDate).isEnabled = TimeKit.toPatternString(nowCalendar, "yyyyMM").toInt() > TimeKit.toPatternString(monthCalendar, "yyyyMM").toInt()
            }

            else -> {
                findViewById<TextView>(R.id.selectedDate).text = yearStr
                findViewById<ImageView>(R.id.nextDate).isEnabled = TimeKit.getYear(nowCalendar) > TimeKit.getYear(yearCalendar)
            }
        }
        // Half opacity marks the button as disabled.
        findViewById<ImageView>(R.id.nextDate).apply {
            alpha = if (isEnabled) 1f else 0.5f
        }
    }

    /**
     * A null item resets both fields to placeholders. Indices 0–3 pick normal, irregular, highRate
     * or lowRate. Any other index, including the default null, shows the sum of all four, e.g. 3 +
     * 1 + 0 + 2 = 6.
     */
    fun setTouchInfo(item: PpgCountItem?, index: Int? = null) {
        if (item == null) {
            findViewById<TextView>(R.id.dateTime).text = "--:--"
            findViewById<TextView>(R.id.dataValue).text = "--"
            return
        }

        // Only month and day are shown, since a touched bar stands for one day.
        findViewById<TextView>(R.id.dateTime).text = TimeKit.toPatternString(item.assessTime, "MM/dd")

        findViewById<TextView>(R.id.dataValue).text = when (index) {
            0 -> item.normal
            1 -> item.irregular
            2 -> item.highRate
            3 -> item.lowRate
            else -> item.irregular + (item.normal + item.highRate + item.lowRate)
        }.toString()
    }

    /**
     * Any position other than 0, 1 or 2 falls to the yearly fetch, including -1, which TabLayout
     * returns when no tab is selected.
     */
    private fun fetchChartData() {
        when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
            0 -> fetchDailyData()
            1 -> fetchWeekData()
            2 -> fetchMonthData()
            else -> fetchYearData()
        }
    }

    /**
     * Does nothing without a selected family. Otherwise it loads the first 30 records in the
     * selected tab's range and replaces the adapter data; the last block ends the refresh and
     * shows statisticLayout only when the list has rows.
     */
    private fun refreshContent() {
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        rxLifeScope.execute({
            val params = HashMap<String, Any>()
            params["uid"] = familyId
            // The range is read at refresh time, so the list follows whichever tab and date are
            // selected then.
            params["maxTime"] = getTimeRangePair().second
            params["minTime"] = getTimeRangePair().first
            params["pageSize"] = 30

            // With RxHttp's REQUEST_NETWORK_FAILED_READ_CACHE the network is tried first and
            // cached data is used if that request fails.
            val result = getRequest("/heart/ppg/result/list", params, false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(DailyPpgListParser())
                .await()

            adapter.setData(result)
        }, null, {}, {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            findViewById<LinearLayout>(R.id.statisticLayout).isVisible = adapter.itemCount > 0
        })
    }

    /**
     * Returns without a request when no family is selected or the list is empty, since an empty
     * list gives no cursor. The range is captured before the coroutine starts.
     */
    private fun loadMoreContent() {
        val familyId = UserConfigMMKV.selectedFamilyId ?: return
        val fieldIndex = adapter.collection?.lastOrNull()?.assessTime ?: return
        val params = HashMap<String, Any>()
        params["uid"] = familyId
        params["maxTime"] = getTimeRangePair().second
        params["minTime"] = getTimeRangePair().first
        params["pageSize"] = 30

        val refreshLayout: RefreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        rxLifeScope.execute({
            //分页参数: 以当前最后一条的测量时间作为下一页的起点
            params["pageSize"] = 30
            params["fieldIndex"] = fieldIndex

            val result = getRequest("/heart/ppg/result/list", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(DailyPpgListParser())
                .await()

            // An empty or null page marks the end and adds nothing to the list.
            if (result.isNullOrEmpty()) {
                refreshLayout.setNoMoreData(true)
                return@execute
            }
            // 30 matches pageSize: 30 rows back keeps load more on, while 12 rows back marks the
            // end after appending them.
            if (result.size == 30) {  //可能还有更多数据
                refreshLayout.setEnableLoadMore(true)
            }else{    //完成数据条数小于请求的, 说明没有下一页了
                refreshLayout.setNoMoreData(true)
            }
            adapter.addData(result)
        }, null, null, { refreshLayout.finishLoadMore() })
    }

    /**
     * 获取当前日期选择对应的时间范围<Pair>
     * 第一个参数是开始时间
     * 第二个参数是结束时间
     */
    fun getTimeRangePair() = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        // Tab 0 uses TimeKit's start and end of dayCalendar's day. Tabs 1 and 2 use the week and
        // month helpers on their own Calendar. Every other position, including -1, gives the year
        // range.
        0 -> Pair(TimeKit.startTimeInMillisOfToday(dayCalendar), TimeKit.endTimeInMillisOfToday(dayCalendar))
        1 -> Pair(weekCalendar.getWeekFirstDayTime(), weekCalendar.getWeekLastDayTime())
        2 -> Pair(monthCalendar.getMonthFirstDayTime(), monthCalendar.getMonthLastDayTime())
        else -> Pair(yearCalendar.getYearFirstDayTime(), yearCalendar.getYearLastDayTime())
    }

    companion object {
        /**
         * Only "arg1" and "arg2" are put, so the screen opens on the daily tab; when
         * latestDateWithData is null, getLongExtra falls back to the current time.
         */
        fun showContent(context: Context, hasHistoryData: Boolean, latestDateWithData: Long? = null) {
            val intent = Intent(context, HeartPpgDataXtActivity::class.java)
            intent.putExtra("arg1", hasHistoryData)
            intent.putExtra("arg2", latestDateWithData)

            context.startActivity(intent)
        }

        /**
         * Every row uses one layout showing the grade colour and name, the average heart rate as a
         * whole number with its unit, and the measurement time.
         */
        class HeartPpgDataAdapter(context: Context): ListAdapter<PPGList>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ppg_measure_result
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: PPGList) {
                //设置结果
                val result = EnumPPGRaging.values().firstOrNull { it.gradeCode == entity.gradeCode } ?: EnumPPGRaging.UNCERTAINTY
                holder.resultTip.setBackgroundResource(result.colorResId)
                holder.resultText.setText(result.gradeName)
                holder.data.text = "${entity.avgHeart.toInt()} ${forString(R.string.beats_per_min)}"
                holder.time.text = TimeKit.toPatternString(entity.assessTime, "yyyy-MM-dd HH:mm")
            }
        }
    }
}
