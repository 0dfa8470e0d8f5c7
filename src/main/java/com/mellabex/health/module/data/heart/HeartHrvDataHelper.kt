/*
 * Extension functions on HeartHrvDataActivity run an HRV screen whose tab positions 0, 1 and 2
 * select a day, week or month calendar, and any other position selects the year calendar.
 * previous, next and pickDate change the selected tab's calendar and then call onSetData. The
 * fetch functions read those same calendars to build a time range, request HRV data, draw it on
 * the matching LineChart and pass the last point to setTouchInfo. They show chartLoadingLayout
 * while the request runs.
 */
package com.mellabex.health.module.data.heart

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.isNullOrZero
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.entity.HRVMultiDaysItem
import com.mellabex.health.entity.HRVResult
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillHrvChartDataWithDate
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import java.util.Calendar
import java.util.HashMap
import kotlin.Triple
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * Moves the selected tab's calendar back one unit; Calendar.add carries into larger fields, so
 * going back one day from 1 March lands on the last day of February.
 */
fun HeartHrvDataActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    // Runs after the shift so onSetData sees the new date.
    onSetData()
}

/**
 * Same as previous, but moves forward one unit.
 */
fun HeartHrvDataActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetData()
}

/**
 * The calendar is chosen before the year-tab check; on the year tab, or with no selected family
 * id, no dialog is shown.
 */
fun HeartHrvDataActivity.pickDate() {
    val calendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    val tab = findViewById<TabLayout>(R.id.tabLayout)
    if (tab.selectedTabPosition == 3) {
        return
    }
    val fid = UserConfigMMKV.getSelectedFamilyId() ?: return

    val date = com.haibin.calendarview.Calendar()
    date.year = TimeKit.getYear(calendar)
    // The dialog month is the TimeKit month plus one, and the callback subtracts one again, so
    // these two conversions must change together.
    date.month = TimeKit.getMonth(calendar) + 1
    date.day = TimeKit.getDayOfMonth(calendar)
    val calendarDialog = CalendarDialogFragment.newSelectedDateDialog(
        "heart_hrv", fid, date
    ) {
        // Sets the activity's own Calendar object in place, so the selected tab keeps the picked
        // date for later previous/next calls.
        calendar.set(it.year, it.month - 1, it.day)
        onSetData()
    }
    calendarDialog.show(supportFragmentManager, null)
}

/**
 * Requests the whole day of dayCalendar and drops entries whose avgHrv is null or zero. The
 * filtered list feeds the adapter, the daily chart and setTouchInfo, which gets null when nothing
 * remains. aboutTitle is hidden when the list is empty.
 */
fun HeartHrvDataActivity.fetchDailyData() {
    val fid = UserConfigMMKV.getSelectedFamilyId() ?: return
    // With REQUEST_NETWORK_FAILED_READ_CACHE, rxhttp reads the cache only when the network request
    // fails.
    rxLifeScope.execute(
        block = {
            val param = HashMap<String, Any>()
            param["uid"] = fid
            param["endTimestamp"] = TimeKit.endTimeInMillisOfToday(dayCalendar)
            param["startTimestamp"] = TimeKit.startTimeInMillisOfToday(dayCalendar)
            val path = "/ppg/ppg/hrv/list"
            val list = path.getRequest(param, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(HeartHrvListParser()).await()
            val result = list.filter { !it.avgHrv.isNullOrZero() }.toMutableList()

            adapter.setData(result)

            val hrvDaily = result.map { HRVMultiDaysItem(it.avgHrv, it.assessTime) }.toMutableList()

            fillHrvChartDataWithDate(
                dayCalendar,
                hrvDaily,
                "DAY",
                this@fetchDailyData,
                findViewById<LineChart>(R.id.chartDaily)
            )

            setTouchInfo(hrvDaily.lastOrNull(), "DAY")

            findViewById<TextView>(R.id.aboutTitle).visibility =
                if (hrvDaily.isEmpty()) View.GONE else View.VISIBLE
        },
        onStart = {
            UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
        }, onFinally = {
            UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
        }
    )
}

/**
 * "WEEK" and "MONTH" pick their own calendar and chart; any other string uses the year calendar
 * and chart.
 */
fun HeartHrvDataActivity.fetchMultiDaysData(hrvDateType: String) {
    val fid = UserConfigMMKV.getSelectedFamilyId() ?: return

    // Declared without a value and assigned in every branch, which Kotlin requires before the
    // chart is used below.
    val lineChart: LineChart
    // The Triple holds the calendar, then the end time, then the start time; the request reads
    // second as endTimestamp and third as startTimestamp. The range is computed now, at call time.
    val param = when (hrvDateType) {
        "WEEK" -> {
            lineChart = findViewById(R.id.chartWeekly)
            Triple(weekCalendar, getWeekLastDayTime(weekCalendar), getWeekFirstDayTime(weekCalendar))
        }
        "MONTH" -> {
            lineChart = findViewById(R.id.chartMonthly)
            Triple(
                monthCalendar,
                getMonthLastDayTime(monthCalendar),
                getMonthFirstDayTime(monthCalendar)
            )
        }
        else -> {
            lineChart = findViewById(R.id.chartYearly)
            Triple(yearCalendar, getYearLastDayTime(yearCalendar), getYearFirstDayTime(yearCalendar))
        }
    }

    // Unlike the daily list, the count response goes to the chart unfiltered, and its last item
    // goes to setTouchInfo.
    rxLifeScope.execute(
        block = {
            val params = HashMap<String, Any>()
            params["dateType"] = hrvDateType
            params["endTimestamp"] = param.second
            params["startTimestamp"] = param.third
            params["uid"] = fid

            val path = "/ppg/ppg/hrv/count"
            val response =
                path.getRequest(params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyArrayParser<HRVMultiDaysItem>() {})
                    .await()

            fillHrvChartDataWithDate(param.first, response, hrvDateType, this@fetchMultiDaysData, lineChart)

            setTouchInfo(response.lastOrNull(), hrvDateType)
        },
        onStart = {
            UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
        },
        onFinally = {
            UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
        }
    )
}
