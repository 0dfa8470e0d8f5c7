/*
 * Shows a sport summary screen where three date tabs each drive their own step bar chart and
 * distance line chart. The tab position is the shared index into calList, calTypeList,
 * stepChartList and distanceChartList, so those lists must keep the same order and length. Tab
 * changes, date arrows, the calendar picker and onResume all call refreshChartData. That call
 * fetches the data and posts a SportPack to sportLiveData. The observer then fills the headline
 * values, the selected tab's charts, the empty-state views and the next-date button state. Chart
 * taps overwrite the headline values with the tapped entry's Sport.
 */
package com.mellabex.health.module.data.sport

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.entity.Sport
import com.mellabex.health.entity.SportPack
import com.mellabex.health.entity.UserBasicInfo
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getMonthDiff
import com.mellabex.health.module.data.getStrBySelect
import com.mellabex.health.module.data.getWeekDiff
import com.mellabex.health.module.data.nextBySelect
import com.mellabex.health.module.data.previousBySelect
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.mine.MyFootPrintActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillDistanceMultiDaysChartData
import com.mellabex.health.tools.fillSportMultiDaysChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.setDistanceMultiDaysChartStyle
import com.mellabex.health.tools.setSportMultiDaysChartStyle

import java.util.Calendar

import kotlin.math.roundToInt

import rxhttp.tryAwait
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * 运动数据汇总
 */
class SportDataSummaryActivity : CommonActivity(), TabLayout.OnTabSelectedListener {

    /**
     * Assigned in initialize, which must run before bindEvent registers its item click block and
     * before onResume fills it.
     */
    private lateinit var articleAdapter: ArticleAdapter

    /**
     * Holds three separate Calendar instances that all start at the current time. Each tab keeps
     * its own browsed date, so moving one tab's date leaves the other two unchanged.
     */
    private val calList = ArrayList<Calendar>(3).apply { repeat(3) { add(Calendar.getInstance()) } }
    /**
     * Paired by index with calList and passed to the chart fill functions: tab 0 passes 7, tab 1
     * passes 30, tab 2 passes 12.
     */
    private val calTypeList = listOf(7, 30, 12)

    // 步数图表
    private val stepChartList by lazy {
        // Order must match the tab order, because onTabSelected and the observer look charts up by
        // tab position.
        listOf(
            findViewById<BarChart>(R.id.stepWeekChart),
            findViewById<BarChart>(R.id.stepMonthChart),
            findViewById<BarChart>(R.id.stepYearChart),
        )
    }

    // 距离图表
    private val distanceChartList by lazy {
        // Same tab-indexed order as stepChartList.
        listOf(
            findViewById<LineChart>(R.id.distanceWeekChart),
            findViewById<LineChart>(R.id.distanceMonthChart),
            findViewById<LineChart>(R.id.distanceYearChart),
        )
    }

    /**
     * Fed by postValue in refreshChartData, so the observer runs on the main thread even when the
     * fetch runs elsewhere.
     */
    private val sportLiveData = MutableLiveData<SportPack>()

    override fun setViewLayout(): Int = R.layout.activity_sport_data_summary

    override fun initialize() {
        setAppBarTitle(R.string.sport)
        setAppBarOptionButton(R.drawable.ic_share)
        articleAdapter = ArticleAdapter(null, this, R.layout.item_rv_article)
        findViewById<RecyclerView>(R.id.articleRecyclerView).adapter = articleAdapter

        // Starts with tab 0's calendar and selection type 1, matching the tab that is selected
        // first.
        findViewById<TextView>(R.id.currentDate).text = getStrBySelect(calList[0], 1)
        stepChartList.forEach { setSportMultiDaysChartStyle(this, it, findViewById<NestedScrollView>(R.id.nestedScrollView)) }
        distanceChartList.forEach { setDistanceMultiDaysChartStyle(this, it, findViewById<NestedScrollView>(R.id.nestedScrollView)) }

        // Shows a placeholder target until refreshChartData replaces it with the fetched step
        // target.
        findViewById<TextView>(R.id.stepCountTarget).text = "${R.string.target.forString()}：--"
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Shares the date held by the currently selected tab, not always tab 0's date.
            shareHealthModule(this, "SportRecord", calList[selectedIndex].timeInMillis)
        }

        // 日期选择
        findViewById<TabLayout>(R.id.dateTabLayout).addOnTabSelectedListener(this)

        // 日期前一个
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Selection type is tab index plus one, so tab 0 uses 1 and tab 2 uses 3. The label is
            // redrawn from the same calendar before the data is refetched.
            calList[selectedIndex].previousBySelect(selectedIndex + 1)
            findViewById<TextView>(R.id.currentDate).text = getStrBySelect(calList[selectedIndex], selectedIndex + 1)

            execute(rxLifeScope, {
                refreshChartData()
            }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })

        }

        // 日期后一个
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Mirrors the previous-date handler. The observer disables this button once the newest
            // allowed period is reached.
            calList[selectedIndex].nextBySelect(selectedIndex + 1)
            findViewById<TextView>(R.id.currentDate).text = getStrBySelect(calList[selectedIndex], selectedIndex + 1)

            execute(rxLifeScope, {
                refreshChartData()
            }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })

        }

        // 日期选择
        findViewById<TextView>(R.id.currentDate).setOnClickListener {
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition

            // The picker is offered only for tabs 0 and 1; tapping the date on tab 2 does nothing.
            if (selectedIndex >= 2) return@setOnClickListener

            // Without a selected family id there is nothing to query, so no dialog opens.
            val familyId = UserConfigMMKV.getSelectedFamilyId() ?: return@setOnClickListener

            val cal = com.haibin.calendarview.Calendar()
            cal.year = TimeKit.getYear(calList[selectedIndex])
            // java.util.Calendar months count from 0 while this calendar view's month is set one
            // higher, so January (0) becomes 1. The callback below subtracts 1 again.
            cal.month = TimeKit.getMonth(calList[selectedIndex]) + 1
            cal.day = TimeKit.getDayOfMonth(calList[selectedIndex])

            val dialogFragment =
                CalendarDialogFragment.newSelectedDateDialog("sport_4g", familyId, cal) { calendar ->
                    calList[selectedIndex].set(calendar.year, calendar.month - 1, calendar.day)
                    findViewById<TextView>(R.id.currentDate).text = getStrBySelect(calList[selectedIndex], selectedIndex + 1)

                    execute(rxLifeScope, {
                        refreshChartData()
                    }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })

                }
            dialogFragment.show(supportFragmentManager, null)
        }

        // A null pack becomes an empty list, which shows "--" headline values and both empty-state
        // views.
        sportLiveData.observe(this) { sportPack ->
            val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            val sportList = sportPack?.valueList ?: arrayListOf()

            val lastSport = sportList.lastOrNull()
            if (lastSport == null) {
                findViewById<TextView>(R.id.stepCount).text = "--"
                findViewById<TextView>(R.id.stepCountDate).text = "--"

                findViewById<TextView>(R.id.distance).text = "--"
                findViewById<TextView>(R.id.distanceDate).text = "--"
            } else {
                // On tab 2 the latest record's date is shown with the month-day format; tabs 0 and
                // 1 use the full date format.
                val selectDate = if (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition >= 2) {
                    TimeKit.toPatternString(lastSport.recordTime, R.string.mm_dd_date_format.forString())
                } else {
                    TimeKit.toPatternString(lastSport.recordTime, R.string.yyyy_mm_dd.forString())
                }

                findViewById<TextView>(R.id.stepCount).text = lastSport.step.roundToInt().toString()
                findViewById<TextView>(R.id.stepCountDate).text = selectDate

                findViewById<TextView>(R.id.distance).text = lastSport.distance.roundToInt().toString()
                // Values above 1000 are shown in km: 2500 becomes 2500 / 1000 = 2.5 passed through
                // round(2). Exactly 1000 stays in meters.
                if (lastSport.distance > 1000) {
                    findViewById<TextView>(R.id.distanceUnit).setText(R.string.km)
                    findViewById<TextView>(R.id.distance).text = (lastSport.distance / 1000).round(2)
                } else {
                    findViewById<TextView>(R.id.distanceUnit).setText(R.string.meter)
                    findViewById<TextView>(R.id.distance).text = lastSport.distance.round(2)
                }
                findViewById<TextView>(R.id.distanceDate).text = selectDate
            }

            fillSportMultiDaysChartData(
                calList[selectedIndex], sportList, calTypeList[selectedIndex], this@SportDataSummaryActivity, stepChartList[selectedIndex]
            )
            // Empty-state views depend on any positive value, not on list size, so a list of
            // all-zero records still counts as empty.
            val hasStepData = sportList.any { it.step > 0 }
            findViewById<TextView>(R.id.emptyStepItem).visibility = if (hasStepData) View.GONE else View.VISIBLE
            findViewById<ConstraintLayout>(R.id.stepCountLayout).visibility = if (hasStepData) View.VISIBLE else View.GONE

            fillDistanceMultiDaysChartData(
                calList[selectedIndex], sportList, calTypeList[selectedIndex], this@SportDataSummaryActivity, distanceChartList[selectedIndex]
            )
            val hasDistanceData = sportList.any { it.distance > 0 }
            findViewById<TextView>(R.id.emptyDistanceItem).visibility = if (hasDistanceData) View.GONE else View.VISIBLE
            findViewById<ConstraintLayout>(R.id.distanceLayout).visibility = if (hasDistanceData) View.VISIBLE else View.GONE

            // Alpha doubles as the enabled flag. Tab 0 dims when getWeekDiff() <= 0 and tab 1 when
            // getMonthDiff() <= 0. Tab 2 is full only while the calendar's year is before the
            // current year, for example 2023 versus 2024.
            findViewById<ImageView>(R.id.nextDate).alpha = when (selectedIndex) {
                0 -> {
                    if (calList[selectedIndex].getWeekDiff() <= 0) 0.5f else 1.0f
                }
                1 -> {
                    if (calList[selectedIndex].getMonthDiff() <= 0) 0.5f else 1.0f
                }
                else -> {
                    if (TimeKit.getYear(calList[selectedIndex]) < TimeKit.getYear(Calendar.getInstance())) 1.0f else 0.5f
                }
            }
            // Enabled only at full alpha, so changing the dimmed value above 0.5f would keep the
            // button clickable.
            findViewById<ImageView>(R.id.nextDate).isEnabled = findViewById<ImageView>(R.id.nextDate).alpha > 0.5f
        }

        // 步数图表点击
        stepChartList.forEach { chart ->
            chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry, h: Highlight?) {
                    // Relies on the chart fill functions storing a Sport as each entry's data; any
                    // other data type makes this cast throw.
                    findViewById<TextView>(R.id.stepCount).text = (e.data as Sport).step.roundToInt().toString()
                    findViewById<TextView>(R.id.stepCountDate).text = when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
                        0, 1 -> {
                            TimeKit.toPatternString((e.data as Sport).recordTime, R.string.yyyy_mm_dd.forString())
                        }

                        else -> {
                            // On tab 2 a tapped entry shows year and month, whereas the observer's
                            // initial value for that tab shows month and day.
                            TimeKit.toPatternString((e.data as Sport).recordTime, R.string.yyyy_mm.forString())
                        }
                    }
                }

                override fun onNothingSelected() {
                    findViewById<TextView>(R.id.stepCount).text = "--"
                    findViewById<TextView>(R.id.stepCountDate).text = "--"
                }
            })
        }

        // 距离图表点击
        distanceChartList.forEach { chart ->
            chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
                override fun onValueSelected(e: Entry, h: Highlight?) {
                    // Uses the same 1000 threshold and km conversion as the observer, so tapped
                    // and initial values are formatted alike.
                    if ((e.data as Sport).distance > 1000) {
                        findViewById<TextView>(R.id.distanceUnit).setText(R.string.km)
                        findViewById<TextView>(R.id.distance).text = ((e.data as Sport).distance / 1000).round(2)
                    } else {
                        findViewById<TextView>(R.id.distanceUnit).setText(R.string.meter)
                        findViewById<TextView>(R.id.distance).text = (e.data as Sport).distance.round(2)
                    }
                    findViewById<TextView>(R.id.distanceDate).text = when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
                        0, 1 -> {
                            TimeKit.toPatternString((e.data as Sport).recordTime, R.string.yyyy_mm_dd.forString())
                        }

                        else -> {
                            TimeKit.toPatternString((e.data as Sport).recordTime, R.string.yyyy_mm.forString())
                        }
                    }
                }

                override fun onNothingSelected() {
                    findViewById<TextView>(R.id.distance).text = "--"
                    findViewById<TextView>(R.id.distanceDate).text = "--"
                }
            })
        }

        // 我的足迹
        findViewById<ConstraintLayout>(R.id.sportFootPrintLayout).setOnClickListener {
            val intent = Intent(this, MyFootPrintActivity::class.java)
            // Passes the selected family id, which may be null, under the key "arg1".
            intent.putExtra("arg1", UserConfigMMKV.getSelectedFamilyId())
            startActivity(intent)
        }

        // 更多文章
        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }

        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val article = articleAdapter.getItem(position)
            // contentType 0 opens an article by its duid and contentType 1 opens its link. Any
            // other type, or an empty field, leaves the tap with no effect.
            if (article.contentType == 0 && article.articleDuid.isNullOrEmpty().not()) {
                ShowWebActivity.showArticleByDuid(this, article.articleDuid!!)
            } else if (article.contentType == 1 && article.link.isNullOrEmpty().not()) {
                ShowWebActivity.loadUrl(this, article.link!!, R.string.article_detail.forString())
            }
        }
    }

    override fun onResume() {
        super.onResume()

        execute(rxLifeScope, {

            // The article request is started before the chart refresh and awaited only after it,
            // so both requests can be in flight together.
            val articleDeferred = getModuleArticle("Exercise")

            refreshChartData()

            val articleLayout = findViewById<FrameLayout>(R.id.articleTitleLayout)
            val articleRecyclerView = findViewById<RecyclerView>(R.id.articleRecyclerView)
            // A null deferred, a failed await or an empty list hides the whole article section.
            val articleList = articleDeferred?.tryAwait()
            if (articleList.isNullOrEmpty()) {
                articleLayout?.let { UIKit.gone(it) }
                articleRecyclerView?.let { UIKit.gone(it) }
            } else {
                articleLayout?.let { UIKit.visible(it) }
                articleRecyclerView?.let { UIKit.visible(it) }
                articleAdapter.setData(articleList)
            }
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }

    private suspend fun refreshChartData() {
        val selectedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition

        // dateRange is tab index plus two, so tab 0 sends 2, tab 1 sends 3 and tab 2 sends 4.
        // dateStr is the selected tab's calendar as yyyy-MM-dd.
        val sportRequest = getRequest(
            "/user/module/getMeasureDataBox", hashMapOf(
                "familyUserId" to UserConfigMMKV.getSelectedFamilyId(),
                "mainUserId" to UserConfigMMKV.getUser()?.uid,
                "cardType" to "Exercise",
                "dateRange" to selectedIndex + 2,
                "dateStr" to TimeKit.toPatternString(calList[selectedIndex], "yyyy-MM-dd")
            ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<ModuleData>() {}).await()
        // Only the "sport_step" entry of the returned module list is used. If it or its sportPack
        // is missing, null is posted and the observer shows the empty state.
        val sportModuleData = sportRequest.getModuleData("sport_step")
        val sportPack = sportModuleData?.itemData?.sportPack
        sportLiveData.postValue(sportPack)

        // 获取步数目标,单位步
        val basicRequest = getRequest(
            "/user/info/getBasic", hashMapOf(
                "uid" to UserConfigMMKV.getSelectedFamilyId(),
            )
        ).toParser(object : ResultBodyDataParser<UserBasicInfo>() {}).tryAwait()
        // The target request uses tryAwait, so a failure shows "--" instead of aborting. A failure
        // of the sport request above is awaited with await and ends the call before this point.
        findViewById<TextView>(R.id.stepCountTarget).text = "${R.string.target.forString()}: ${basicRequest?.stepTarget ?: "--"}${R.string.step.forString()}"
    }

    /**
     * Reselecting a tab does not refetch the data.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabSelected(tab: TabLayout.Tab?) {
        val position = tab?.position ?: return
        // The label is rebuilt from the newly selected tab's own calendar, restoring whatever date
        // that tab was last moved to.
        findViewById<TextView>(R.id.currentDate).text = getStrBySelect(calList[position], position + 1)

        // Only the selected tab's chart stays visible in each list; the others are set to GONE so
        // they keep their old data while hidden.
        stepChartList.forEachIndexed { index, item -> item.visibility = if (index == position) View.VISIBLE else View.GONE }

        distanceChartList.forEachIndexed { index, item -> item.visibility = if (index == position) View.VISIBLE else View.GONE }

        execute(rxLifeScope, {
            refreshChartData()
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }
}
