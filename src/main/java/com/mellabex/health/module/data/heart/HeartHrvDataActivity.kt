/*
 * Shows a user's heart-rate-variability data by day, week, month or year, with one line chart per
 * period and a list of the day's single measurements. initialize styles the charts and moves every
 * period calendar to the date passed in the intent. bindEvent wires the tabs, the date arrows, the
 * chart touches and the list clicks. doExtra then calls onSetData for the first load. Each period
 * keeps its own calendar, and onSetData reads the selected tab to choose the label, the state of
 * the next arrow and the fetch call.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HRVMultiDaysItem
import com.mellabex.health.entity.HRVResult
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.setHrvPeriodDataChartStyle
import java.util.Calendar

class HeartHrvDataActivity : CommonActivity() {

    companion object {

        /**
         * List adapter for the day's single results; each row shows the measurement time as HH:mm
         * and the average HRV.
         */
        class HrvResultAdapter(context: Context) : ListAdapter<HRVResult>(context, null) {

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HRVResult) {
                // The double-bang throws if the holder has no container view.
                holder.containerView!!.apply {
                    findViewById<TextView>(R.id.timePeriod).run {
                        text =
                            TimeKit.toPatternString(entity.assessTime, "HH:mm")
                    }
                    findViewById<TextView>(R.id.hrvValue).run {
                        // toInt truncates rather than rounds, so an average of 45.9 is shown as
                        // "45ms".
                        text = "${entity.avgHrv.toInt()}ms"
                    }
                }
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_hrv_daily_data
        }
    }

    /**
     * Assigned in initialize and read by the click block in bindEvent, so initialize must run
     * first or the lateinit access throws.
     */
    lateinit var adapter: HrvResultAdapter

    private val hasHistoryData: Boolean by lazy {
        intent.getBooleanExtra("arg1", false)
    }

    /**
     * 最新一次有数据的时间
     */
    private val latestDateWithData: Long by lazy {
        // Falls back to the current time when the caller passes no value, so only an explicit 0
        // takes the early return in initialize.
        intent.getLongExtra("arg2", System.currentTimeMillis())
    }

    /**
     * 可能的选中分页
     */
    private val dateTabIndex: Int by lazy {
        // Index into the tab layout: 0 day, 1 week, 2 month, any other index year; the default is
        // the day tab.
        intent.getIntExtra("arg3", 0)
    }

    /**
     * 当前实际时间日历
     */
    private val nowCalendar = Calendar.getInstance()

    /**
     * 将被使用的日历
     */
    val dayCalendar = Calendar.getInstance()
    /**
     * Each period has its own calendar, so stepping through weeks leaves the selected day, month
     * and year where they were.
     */
    val weekCalendar = Calendar.getInstance()
    val monthCalendar = Calendar.getInstance()
    val yearCalendar = Calendar.getInstance()

    override fun setViewLayout(): Int = R.layout.activity_heart_hrv_data

    /**
     * yyyy-MM-dd
     */
    private fun getDayStr(): String {
        return TimeKit.toPatternString(dayCalendar.timeInMillis, "yyyy-MM-dd")
    }

    /**
     * yyyy-MM-dd ~ yyyy-MM-dd
     */
    private fun getWeekStr(): String {
        val temp = Calendar.getInstance()
        temp.timeInMillis = weekCalendar.timeInMillis
        // Works on the copy temp, so weekCalendar itself is never handed to setToMin or setToMax.
        val weekBeginTime = TimeKit.setToMin(temp, Calendar.DAY_OF_WEEK).timeInMillis;
        val weekEndTime = TimeKit.setToMax(temp, Calendar.DAY_OF_WEEK).timeInMillis;
        return TimeKit.toPatternString(weekBeginTime, "yyyy-MM-dd") + " ~ " +
                TimeKit.toPatternString(weekEndTime, "yyyy-MM-dd")
    }

    /**
     * yyyy-MM
     */
    private fun getMonthStr(): String {
        return TimeKit.toPatternString(monthCalendar, "yyyy-MM")
    }

    /**
     * yyyy
     */
    private fun getYearStr(): String {
        return TimeKit.toPatternString(yearCalendar, "yyyy")
    }

    override fun initialize() {
        setAppBarTitle(R.string.hrv_title)
        setAppBarOptionButton(R.drawable.ic_info)

        adapter = HrvResultAdapter(this)

        findViewById<RecyclerView>(R.id.todayMeasureRecyclerView).run {
            adapter = this@HeartHrvDataActivity.adapter
        }

        val chartDaily = findViewById<LineChart>(R.id.chartDaily)
        val chartWeekly = findViewById<LineChart>(R.id.chartWeekly)
        val chartMonthly = findViewById<LineChart>(R.id.chartMonthly)
        val chartYearly = findViewById<LineChart>(R.id.chartYearly)

        // All four charts get the same style, each tied to the nested scroll view.
        setHrvPeriodDataChartStyle(
            this, findViewById(R.id.nestedScrollView), *arrayOf(
                chartDaily, chartWeekly, chartMonthly, chartYearly
            )
        )

        // With a zero date the calendars stay at the current time and no tab is preselected.
        if (latestDateWithData == 0L) {
            return
        }

        dayCalendar.timeInMillis = latestDateWithData
        weekCalendar.timeInMillis = latestDateWithData
        monthCalendar.timeInMillis = latestDateWithData
        yearCalendar.timeInMillis = latestDateWithData

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // getTabAt returns null for an index outside the tab count.
        tabLayout.selectTab(tabLayout.getTabAt(dateTabIndex))

        //initial extra info according to tabIndex
        if(dateTabIndex>0){
            findViewById<FrameLayout>(R.id.chartViewContainer).apply {
                val count = childCount
                if (count > 0) {
                    for (i in 0 until count) {
                        getChildAt(i).run { visibility = if (i == dateTabIndex) View.VISIBLE else View.GONE }
                    }
                }
            }
            // Applies the list or about-text layout for the preselected tab, because
            // updateExtraInfo reads the tab layout's current selection.
            updateExtraInfo()
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {

            ShowWebActivity.loadUrl(
                this,
                "https://info.vendor.example/news/index.html?articleDuid=ebad6bc8fa24452a9d9221ddd23b7f35"
            )
        }

        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Shows the chart whose child index matches the tab position and hides the rest. It
            // then updates the extra info and reloads data for the new period, in that order.
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<FrameLayout>(R.id.chartViewContainer).apply {
                    val count = childCount

                    if (count > 0) {
                        for (i in 0 until count) {
                            getChildAt(i).run { visibility = if (tab.position == i) View.VISIBLE else View.GONE }
                        }
                    }
                }
                updateExtraInfo()
                onSetData()
            }
        })

        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            previous()
        }
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            next()
        }
        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            pickDate()
        }

        findViewById<LineChart>(R.id.chartDaily).setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            override fun onNothingSelected() {
                setTouchInfo(null, "DAY")
            }

            override fun onValueSelected(e: Entry, h: Highlight?) {
                val item = e.data

                // A safe cast, so an entry whose data is not an HRVMultiDaysItem shows the
                // placeholder text, as nothing selected does.
                setTouchInfo(item as? HRVMultiDaysItem, "DAY")
            }
        })

        findViewById<LineChart>(R.id.chartWeekly).setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            override fun onNothingSelected() {
                setTouchInfo(null, "WEEK")
            }

            override fun onValueSelected(e: Entry, h: Highlight?) {
                val item = e.data

                setTouchInfo(item as? HRVMultiDaysItem, "WEEK")
            }
        })

        findViewById<LineChart>(R.id.chartMonthly).setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            override fun onNothingSelected() {
                setTouchInfo(null, "MONTH")
            }

            override fun onValueSelected(e: Entry, h: Highlight?) {
                val item = e.data

                setTouchInfo(item as? HRVMultiDaysItem, "MONTH")
            }
        })

        findViewById<LineChart>(R.id.chartYearly).setOnChartValueSelectedListener(object :
            OnChartValueSelectedListener {
            override fun onNothingSelected() {
                setTouchInfo(null, "YEAR")
            }

            override fun onValueSelected(e: Entry, h: Highlight?) {
                val item = e.data

                setTouchInfo(item as? HRVMultiDaysItem, "YEAR")
            }
        })

        // Opens the single-result detail for the tapped row, passing its RR list as an IntArray
        // plus its time and min, average and max heart rate.
        adapter.setOnItemClickBlock { _, position, _ ->
            val item = adapter.getItem(position)
            HeartHrvSingleDetailActivity.showSingleData(
                this,
                item.rriList.toIntArray(),
                item.assessTime,
                item.minHr,
                item.avgHeart,
                item.maxHr
            )
        }
    }

    override fun doExtra() {
        // First data load after setup, using the tab chosen in initialize.
        onSetData()
    }
    fun onSetData() {
        // selectedTabPosition picks the period; any position other than 0 to 2 falls to the year
        // branch.
        when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
            0 -> {
                findViewById<TextView>(R.id.selectedDate).text = getDayStr()
                findViewById<ImageView>(R.id.nextDate).run {
                    // Dates become eight-digit yyyyMMdd numbers, so numeric order matches calendar
                    // order. A selected day before today gives a smaller number and enables next;
                    // the same day gives equal numbers and disables it.
                    val currentDate = TimeKit.toPatternString(nowCalendar, "yyyyMMdd").toInt()
                    val selectedDate = TimeKit.toPatternString(dayCalendar, "yyyyMMdd").toInt()
                    isEnabled = currentDate > selectedDate
                }
                fetchDailyData()
            }
            1 -> {
                findViewById<TextView>(R.id.selectedDate).text = getWeekStr()
                findViewById<ImageView>(R.id.nextDate).run {
                    // The week key is the yyyyMM number times 100 plus the week of the month. Week
                    // 3 of month value M becomes M*100+3, so the month compares first and then the
                    // week.
                    val currentDate = TimeKit.toPatternString(nowCalendar, "yyyyMM").toInt() * 100 +
                            nowCalendar.get(Calendar.WEEK_OF_MONTH)
                    val selectedDate = TimeKit.toPatternString(weekCalendar, "yyyyMM").toInt() * 100 +
                            weekCalendar.get(Calendar.WEEK_OF_MONTH)
                    isEnabled = currentDate > selectedDate
                }
                fetchMultiDaysData("WEEK")
            }
            2 -> {
                findViewById<TextView>(R.id.selectedDate).text = getMonthStr()
                findViewById<ImageView>(R.id.nextDate).run {
                    // Months compare as six-digit yyyyMM numbers; next is enabled only while the
                    // selected month is before the current one.
                    val currentDate = TimeKit.toPatternString(nowCalendar, "yyyyMM").toInt()
                    val selectedDate = TimeKit.toPatternString(monthCalendar, "yyyyMM").toInt()
                    isEnabled = currentDate > selectedDate
                }
                fetchMultiDaysData("MONTH")
            }
            else -> {
                findViewById<TextView>(R.id.selectedDate).text = getYearStr()
                findViewById<ImageView>(R.id.nextDate).run {
                    // Only the year numbers are compared, so next is disabled once the selected
                    // year reaches the current year.
                    val currentDate = TimeKit.getYear(nowCalendar)
                    val selectedDate = TimeKit.getYear(yearCalendar)
                    isEnabled = currentDate > selectedDate
                }
                fetchMultiDaysData("YEAR")
            }
        }

        // Runs after every branch, so the arrow is dimmed to half opacity whenever the branch
        // above disabled it.
        findViewById<ImageView>(R.id.nextDate).apply {
            alpha = if (isEnabled) 1f else 0.5f
        }
    }

    /**
     * Fills the value and time labels for a touched chart point, or placeholders when item is
     * null.
     */
    fun setTouchInfo(item: HRVMultiDaysItem?, timeType: String) {
        findViewById<TextView>(R.id.subModuleData1).text =
            if (item == null) "--" else item.hrv.round() ?: "--"

        findViewById<TextView>(R.id.dataPointTime).text =
            if (item == null) "--:--"
            else if (timeType == "YEAR") {
                // Year points use the format from a string resource, and the other periods use
                // month/day.
                TimeKit.toPatternString(item.time, forString(R.string.mm_date_format))
            } else {
                TimeKit.toPatternString(item.time, "MM/dd")
            }
    }

    /**
     * 更新分页模式下的额外信息
     * Note：当天模式下会额外显示当天数据列表，其它模式下会显示关于hrv的说明文字
     */
    private fun updateExtraInfo() {
        // The day tab shows the list of the day's measurements; the other tabs hide it and show
        // the HRV explanation text instead.
        val isToday =
            findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 0
        findViewById<RecyclerView>(R.id.todayMeasureRecyclerView).visibility =
            if (isToday) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.aboutHrv).visibility =
            if (isToday) View.GONE else View.VISIBLE
        // The title text follows the same day-or-other choice as the two visibility settings
        // above.
        findViewById<TextView>(R.id.aboutTitle).setText(if (isToday) R.string.measure_data_of_day else R.string.about_hrv)

        if (!isToday) {
            // The title is made visible only for the week, month and year tabs; in day mode its
            // visibility is left as it was.
            UIKit.visible(findViewById<TextView>(R.id.aboutTitle))
        }
    }
}
