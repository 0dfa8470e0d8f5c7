/*
 * Extension functions on HeartPpgDataXtActivity change the date for the selected tab (day, week,
 * month or year), open a date picker, and load PPG statistics and result lists for that period
 * into the charts, heart rate labels and list adapter. previous, next and pickDate each change one
 * of four calendars and then call onSetDate. The fetch functions share loadChartJob: each one
 * cancels the running job before it starts, so only the newest load fills the views. Each fetch
 * sends the count request first and then the list request, reusing one parameter map for both.
 */
package com.mellabex.health.module.data.heart

import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.lifecycle.rxLifeScope
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieEntry
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.entity.TotalPPGStatistic
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillPpgCountBarChartData
import com.mellabex.health.tools.fillPpgPieChartData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import com.mellabex.health.tools.safeCancel
import java.util.Calendar
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

/**
 * Tab positions 0 to 2 pick the day, week or month calendar, and any other position falls through
 * to the year calendar. Calendar.add carries over into larger fields, so stepping one day back
 * from March 1 lands on the last day of February.
 */
fun HeartPpgDataXtActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    onSetDate()
}

/**
 * Same tab-to-calendar mapping as previous, stepping one unit forward.
 */
fun HeartPpgDataXtActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

/**
 * The calendar is picked by reference, so the dialog callback below changes that tab's own
 * calendar directly.
 */
fun HeartPpgDataXtActivity.pickDate() {
    val selectedCalendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    // On the year tab, position 3, no picker is shown. Any position above 3 still falls through to
    // yearCalendar and opens the dialog.
    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 3)
        return

    // Without a selected family id, no dialog is opened.
    val targetUserId = UserConfigMMKV.getSelectedFamilyId() ?: return

    val defaultSelectedCalendar = com.haibin.calendarview.Calendar().apply {
        year = TimeKit.getYear(selectedCalendar)
        // java.util.Calendar months start at 0, while this picker calendar's month is written as
        // 1-based. March (2) is passed as 3, and the callback subtracts 1 again.
        month = TimeKit.getMonth(selectedCalendar) + 1
        day = TimeKit.getDayOfMonth(selectedCalendar)
    }
    // show the calendar and apply the picked date
    val calendarDialog = CalendarDialogFragment.newSelectedDateDialog(
        "heart_ppg",
        targetUserId,
        defaultSelectedCalendar
    ) {
        // Writing year, month and day into the shared calendar and then calling onSetDate lets the
        // picked date flow through the same path as previous and next.
        selectedCalendar.set(it.year, it.month - 1, it.day)
        onSetDate()
    }
    calendarDialog.show(supportFragmentManager, null)
}

/**
 * The day view fills only the chartDaily pie and the list. It hides subChartLayout, which the
 * week, month and year fetches show again, and it leaves the heart rate labels and bar charts
 * alone.
 */
fun HeartPpgDataXtActivity.fetchDailyData() {
    UIKit.gone(findViewById<LinearLayout>(R.id.subChartLayout))
    val targetUserId = UserConfigMMKV.getSelectedFamilyId() ?: return
    // Cancelling the previous job first stops a slower, older load from writing into the views
    // after this one.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val params = HashMap<String, Any>()
        params["dateType"] = "DAY"
        params["maxTime"] = TimeKit.endTimeInMillisOfToday(dayCalendar)
        params["minTime"] = TimeKit.startTimeInMillisOfToday(dayCalendar)
        params["uid"] = targetUserId
        // tryAwait gives null when the request fails, so a failed count request hides
        // statisticLayout and leaves the pie at zero values instead of stopping the block.
        val totalData = getRequest("/heart/ppg/result/countV2", params)
            .toParser(HeartPpgStatisticParser()).tryAwait()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (totalData != null) View.VISIBLE else View.GONE
        val pieChart = findViewById<PieChart>(R.id.chartDaily)
        buildPpgPieChart(totalData, pieChart)
        // pageSize is added only after the count request, so it travels only with the list
        // request, together with dateType, the time range and uid.
        params["pageSize"] = 30
        // With this cache mode, rxhttp reads the cached response when the network request fails.
        val list = getRequest("/heart/ppg/result/list", params, false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(DailyPpgListParser()).await()
        adapter.setData(list)
    }, null, {
        // Shows the loading overlay for this job.
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        // Hides the loading overlay again.
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Week view: both requests cover the week's first to last day. Afterwards the pie, heart rate
 * labels, weekly bar chart and touch info are filled.
 */
fun HeartPpgDataXtActivity.fetchWeekData() {
    val targetUserId = UserConfigMMKV.getSelectedFamilyId() ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val params = HashMap<String, Any>()
        params["dateType"] = "WEEK"
        params["maxTime"] = weekCalendar.getWeekLastDayTime()
        params["minTime"] = weekCalendar.getWeekFirstDayTime()
        params["uid"] = targetUserId
        val totalData = getRequest("/heart/ppg/result/countV2", params)
            .toParser(HeartPpgStatisticParser()).tryAwait()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (totalData != null) View.VISIBLE else View.GONE
        params["pageSize"] = 30
        // This request uses await rather than tryAwait, so a failure here ends the block before
        // the labels and charts below are updated.
        val list = getRequest("/heart/ppg/result/list", params, false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(DailyPpgListParser()).await()
        adapter.setData(list)
        // A null totalData or field shows 0 through setHeartRateInfo.
        findViewById<TextView>(R.id.avgHr).setHeartRateInfo(R.string.avg_hr, totalData?.avgHeart)
        findViewById<TextView>(R.id.minHr).setHeartRateInfo(R.string.min_hr, totalData?.minHr)
        findViewById<TextView>(R.id.maxHr).setHeartRateInfo(R.string.max_hr, totalData?.maxHr)
        // Shows the subchart area that fetchDailyData hides.
        UIKit.visible(findViewById<LinearLayout>(R.id.subChartLayout))
        val pieChart = findViewById<PieChart>(R.id.measurePieChart)
        buildPpgPieChart(totalData, pieChart)
        val barChart = findViewById<BarChart>(R.id.chartWeekly)
        // A null statistic or count list is passed on as null to the bar chart filler.
        fillPpgCountBarChartData(weekCalendar, totalData?.ppgCountStaticList?.toMutableList(), barChart, 7)
        // The touch info starts on the last entry of the count list, or the placeholders when it is empty.
        setTouchInfo(totalData?.ppgCountStaticList?.lastOrNull())
    }, null, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Month view: the same steps as the week view, over the month's first to last day, filling
 * chartMonthly.
 */
fun HeartPpgDataXtActivity.fetchMonthData() {
    val targetUserId = UserConfigMMKV.getSelectedFamilyId() ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val params = HashMap<String, Any>()
        params["dateType"] = "MONTH"
        params["maxTime"] = monthCalendar.getMonthLastDayTime()
        params["minTime"] = monthCalendar.getMonthFirstDayTime()
        params["uid"] = targetUserId
        val totalData = getRequest("/heart/ppg/result/countV2", params)
            .toParser(HeartPpgStatisticParser()).tryAwait()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (totalData != null) View.VISIBLE else View.GONE
        params["pageSize"] = 30
        val list = getRequest("/heart/ppg/result/list", params, false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(DailyPpgListParser()).await()
        adapter.setData(list)
        findViewById<TextView>(R.id.avgHr).setHeartRateInfo(R.string.avg_hr, totalData?.avgHeart)
        findViewById<TextView>(R.id.minHr).setHeartRateInfo(R.string.min_hr, totalData?.minHr)
        findViewById<TextView>(R.id.maxHr).setHeartRateInfo(R.string.max_hr, totalData?.maxHr)
        UIKit.visible(findViewById<LinearLayout>(R.id.subChartLayout))
        val pieChart = findViewById<PieChart>(R.id.measurePieChart)
        buildPpgPieChart(totalData, pieChart)
        val barChart = findViewById<BarChart>(R.id.chartMonthly)
        fillPpgCountBarChartData(monthCalendar, totalData?.ppgCountStaticList?.toMutableList(), barChart, 30)
        // Starts on the last count entry, or on null when there is none.
        setTouchInfo(totalData?.ppgCountStaticList?.lastOrNull())
    }, null, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Year view: the same steps over the year's first to last day, filling chartYearly.
 */
fun HeartPpgDataXtActivity.fetchYearData() {
    val targetUserId = UserConfigMMKV.getSelectedFamilyId() ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val params = HashMap<String, Any>()
        params["dateType"] = "YEAR"
        params["maxTime"] = yearCalendar.getYearLastDayTime()
        params["minTime"] = yearCalendar.getYearFirstDayTime()
        params["uid"] = targetUserId
        val totalData = getRequest("/heart/ppg/result/countV2", params)
            .toParser(HeartPpgStatisticParser()).tryAwait()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (totalData != null) View.VISIBLE else View.GONE
        params["pageSize"] = 30
        val list = getRequest("/heart/ppg/result/list", params, false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(DailyPpgListParser()).await()
        adapter.setData(list)
        findViewById<TextView>(R.id.avgHr).setHeartRateInfo(R.string.avg_hr, totalData?.avgHeart)
        findViewById<TextView>(R.id.minHr).setHeartRateInfo(R.string.min_hr, totalData?.minHr)
        findViewById<TextView>(R.id.maxHr).setHeartRateInfo(R.string.max_hr, totalData?.maxHr)
        UIKit.visible(findViewById<LinearLayout>(R.id.subChartLayout))
        val pieChart = findViewById<PieChart>(R.id.measurePieChart)
        buildPpgPieChart(totalData, pieChart)
        val barChart = findViewById<BarChart>(R.id.chartYearly)
        fillPpgCountBarChartData(yearCalendar, totalData?.ppgCountStaticList?.toMutableList(), barChart, 12)
        setTouchInfo(totalData?.ppgCountStaticList?.lastOrNull())
    }, null, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Always builds six entries in a fixed order, and a null totalData or null field counts as 0. Each
 * label reads "title: N times", with N cut to a whole number.
 */
private fun buildPpgPieChart(totalData: TotalPPGStatistic?, pieChart: PieChart) {
    val normal = totalData?.normal?.toFloat() ?: 0f
    val highRate = totalData?.highRate?.toFloat() ?: 0f
    val lowRate = totalData?.lowRate?.toFloat() ?: 0f
    val irregular = totalData?.irregular?.toFloat() ?: 0f
    // The premature slice adds three fields together. For example, prematureBeats 2,
    // highPrematureBeats 1 and a null middlePrematureBeats give 3.
    val premature = (totalData?.prematureBeats?.toFloat() ?: 0f) + (totalData?.highPrematureBeats?.toFloat() ?: 0f) +
            (totalData?.middlePrematureBeats?.toFloat() ?: 0f)
    val af = totalData?.af?.toFloat() ?: 0f
    val pieEntries = arrayListOf<PieEntry>().apply {
        // 正常
        add(
            PieEntry(
                normal,
                forString(R.string.normal) + ": " + normal.toInt() + " " + forString(R.string.times)
            )
        )
        // 心率不齐
        add(
            PieEntry(
                irregular,
                forString(R.string.irregular_heart_rate) + ": " + irregular.toInt() + " " + forString(R.string.times)
            )
        )
        // 心率过快
        add(
            PieEntry(
                highRate,
                forString(R.string.hr_too_high) + ": " + highRate.toInt() + " " + forString(R.string.times)
            )
        )
        // 心率过慢
        add(
            PieEntry(
                lowRate,
                forString(R.string.hr_too_low) + ": " + lowRate.toInt() + " " + forString(R.string.times)
            )
        )
        // 早搏提示
        add(
            PieEntry(
                premature,
                forString(R.string.suspected_premature_beat) + ": " + premature.toInt() + " " + forString(R.string.times)
            )
        )
        // 房颤提示
        add(
            PieEntry(
                af,
                forString(R.string.suspected_atrial_fibrillation) + ": " + af.toInt() + " " + forString(R.string.times)
            )
        )
    }
    // Zero slices are still passed in. The last argument is false only when all six values are 0,
    // such as after a failed count request.
    fillPpgPieChartData(pieEntries, pieChart, pieEntries.any { it.value > 0f })
}

/**
 * Puts the title in colour text_4 on its own line, then the rate and the beats-per-minute string.
 */
private fun TextView.setHeartRateInfo(@StringRes titleRes: Int, hr: Double?) {
    text = buildSpannedString {
        inSpans(ForegroundColorSpan(forColor(R.color.text_4))) {
            append(forString(titleRes))
            appendLine()
        }
        // The rate is cut, not rounded: 72.8 shows as 72, and null shows as 0.
        append("${hr?.toInt() ?: 0}")
        append(forString(R.string.beats_per_min))
    }
}
