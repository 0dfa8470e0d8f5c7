/*
 * Extension functions on TemperatureDataSummaryXtActivity that move, pick and load the date shown
 * on its temperature summary screen. The selected tab of dateTabLayout chooses which of four
 * calendars is used: position 0 is day, 1 is week, 2 is month and any other position is year.
 * previous, next and pickDate change only that tab's calendar and then call onSetDate. Each fetch
 * function replaces loadChartJob, requests the "tw" measure data for its calendar's date with a
 * dateRange code from 1 to 4, then updates that range's chart, the empty view, the touch info and
 * the evaluate info on the activity.
 */
package com.mellabex.health.module.data.temperature

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope

import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.tools.fillTemperatureMultiDaysChartData
import com.mellabex.health.tools.fillXtTemperatureDailyChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.safeCancel

import java.util.Calendar

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * Steps the selected tab's calendar back by one of its own units: a day, a week, a month or a
 * year. The other three calendars are not touched.
 */
fun TemperatureDataSummaryXtActivity.previous() {
    when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DATE, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    // onSetDate is called only after the calendar has been changed, so it sees the new date.
    onSetDate()
}

/**
 * Mirror of previous that adds one unit instead of subtracting it. No upper bound is checked here,
 * so dates after today can be reached.
 */
fun TemperatureDataSummaryXtActivity.next() {
    when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DATE, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

fun TemperatureDataSummaryXtActivity.pickDate() {
    // The calendar is chosen before the year check below, so on the year tab this lookup runs but
    // its result is never used.
    val pickCal = when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    val position = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
    // On the year tab no date dialog opens, so in this file yearCalendar changes only through
    // previous and next.
    if (position == 3) {
        return
    }
    // With no selected family the function returns and no dialog is shown.
    val familyId = UserConfigMMKV.selectedFamilyId ?: return
    CalendarDialogFragment.newSelectedDateDialog(
        "tw",
        familyId,
        com.haibin.calendarview.Calendar().apply {
            year = TimeKit.getYear(pickCal)
            // The +1 here pairs with the -1 in the callback, because java.util.Calendar.set takes
            // months counted from 0. For example, March comes back from the dialog as 3 and is
            // stored as 2.
            month = TimeKit.getMonth(pickCal) + 1
            day = TimeKit.getDayOfMonth(pickCal)
        }
    ) {
        // The picked date is written into the same calendar object the tab uses, and then
        // onSetDate runs.
        pickCal.set(it.year, it.month - 1, it.day)
        onSetDate()
    }.show(supportFragmentManager, null)
}


fun TemperatureDataSummaryXtActivity.fetchDailyData() {
    val familyId = UserConfigMMKV.selectedFamilyId ?: return
    // loadChartJob is shared by all four fetch functions. The previous job is passed to safeCancel
    // before the field is replaced, so the field only ever holds the newest load.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        // dateRange 1 marks a single day, while the week, month and year loads send 2, 3 and 4
        // with otherwise the same keys. dateStr is the tab's calendar formatted as year-month-day.
        val body = hashMapOf<String, Any?>(
            "familyUserId" to familyId,
            "mainUserId" to UserConfigMMKV.user?.uid,
            "cardType" to "Temperature",
            "dateRange" to 1,
            "dateStr" to TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd"),
        )
        // With REQUEST_NETWORK_FAILED_READ_CACHE the network is tried first, and the cached
        // response is read if that request fails. The empty anonymous subclass of
        // ResultBodyArrayParser keeps ModuleData as its type argument at runtime.
        val moduleDataList = getRequest(
            "/user/module/getMeasureDataBox",
            body,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<ModuleData>() {}).await()
        // Only the "tw" module is used; an empty list or a missing pack gives an empty list,
        // which shows the empty view and hides the chart.
        val moduleData = moduleDataList.getModuleData("tw")
        val temperatureList = moduleData?.itemData?.temperaturePack?.valueList ?: arrayListOf()
        findViewById<TextView>(R.id.emptyTempItem).visibility =
            if (temperatureList.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.chartAndDataLayout).visibility =
            if (temperatureList.isEmpty()) View.GONE else View.VISIBLE
        val chart = findViewById<LineChart>(R.id.chartDaily)

        // The chart is filled even for an empty list; by this point it has already been hidden.
        fillXtTemperatureDailyChartData(
            dayCalendar,
            temperatureList,
            this@fetchDailyData,
            chart
        )

        // The last entry in the list feeds setTouchInfo. With no entries, the no-argument form is
        // called instead.
        val time = temperatureList.lastOrNull()
        if (time == null) {
            setTouchInfo()
        } else {
            setTouchInfo(
                time.recordTime,
                time.avgValue,
                time.minValue,
                time.maxValue
            )
        }
        (temperatureList.minOfOrNull { it.avgValue }?.round(1) ?: "--").apply {
            // Here this is the lowest avgValue, not the lowest minValue, after round(1); it is
            // "--" when there are no entries.
            val textView = findViewById<TextView>(R.id.minTemp)
            val sb = SpannableStringBuilder()
            sb.append(this)
            sb.append('\n')
            val color = ForegroundColorSpan(ResKit.forAttrColor(this@fetchDailyData, R.attr.text_4))
            // The text becomes three lines: the value, the label and "(°C)". start equals start1,
            // so the colour covers the label and unit, while the value keeps the TextView's own
            // colour and size.
            val start = sb.length
            val span = RelativeSizeSpan(0.5f)
            val start1 = sb.length
            sb.append(forString(R.string.min_temp))
            sb.append('\n')
            sb.setSpan(span, start1, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // A separate RelativeSizeSpan is created because setting the same span object again
            // only moves it. Together the two spans halve the label and the unit.
            val span1 = RelativeSizeSpan(0.5f)
            val start2 = sb.length
            sb.append("(°C)")
            sb.setSpan(span1, start2, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.setSpan(color, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // The builder is copied into an immutable SpannedString before it is shown.
            textView.text = SpannedString(sb)
        }
        (temperatureList.maxOfOrNull { it.avgValue }?.round(1) ?: "--").apply {
            // Same layout as the minimum block, but built from the highest avgValue with the
            // max_temp label.
            val textView = findViewById<TextView>(R.id.maxTemp)
            val sb = SpannableStringBuilder()
            sb.append(this)
            sb.append('\n')
            val color = ForegroundColorSpan(ResKit.forAttrColor(this@fetchDailyData, R.attr.text_4))
            val start = sb.length

            val span = RelativeSizeSpan(0.5f)
            val start1 = sb.length
            sb.append(forString(R.string.max_temp))
            sb.append('\n')
            sb.setSpan(span, start1, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            val span1 = RelativeSizeSpan(0.5f)
            val start2 = sb.length
            sb.append("(°C)")
            sb.setSpan(span1, start2, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.setSpan(color, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            textView.text = SpannedString(sb)
        }
        // Only the daily load shows these two values; the other fetch functions hide them again.
        UIKit.visible(findViewById<TextView>(R.id.minTemp))
        UIKit.visible(findViewById<TextView>(R.id.maxTemp))

        setEvaluateInfo()
    }, {
    }, {
        // The third block shows chartLoadingLayout, the fourth hides it, and the second block is
        // empty.
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Follows the daily load's request and screen updates with dateRange 2, weekCalendar and
 * chartWeekly. It hides the min and max texts rather than filling them.
 */
fun TemperatureDataSummaryXtActivity.fetchWeeklyData() {
    val familyId = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val body = hashMapOf<String, Any?>(
            "familyUserId" to familyId,
            "mainUserId" to UserConfigMMKV.user?.uid,
            "cardType" to "Temperature",
            "dateRange" to 2,
            "dateStr" to TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd"),
        )
        val moduleDataList = getRequest(
            "/user/module/getMeasureDataBox",
            body,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<ModuleData>() {}).await()
        val moduleData = moduleDataList.getModuleData("tw")
        val temperatureList = moduleData?.itemData?.temperaturePack?.valueList ?: arrayListOf()
        findViewById<TextView>(R.id.emptyTempItem).visibility =
            if (temperatureList.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.chartAndDataLayout).visibility =
            if (temperatureList.isEmpty()) View.GONE else View.VISIBLE
        val chart = findViewById<LineChart>(R.id.chartWeekly)

        // The last argument differs per range: 7 here, 30 for the month and 12 for the year.
        fillTemperatureMultiDaysChartData(
            weekCalendar,
            temperatureList,
            this@fetchWeeklyData,
            chart,
            7
        )
        // noDataTip is hidden whether or not entries came back; an empty result is shown through
        // emptyTempItem instead.
        UIKit.gone(findViewById<View>(R.id.noDataTip))

        val time = temperatureList.lastOrNull()
        if (time == null) {
            setTouchInfo()
        } else {
            setTouchInfo(
                time.recordTime,
                time.avgValue,
                time.minValue,
                time.maxValue
            )
        }
        // Hides the min and max texts the daily load may have made visible, since every load works
        // on the same views of the activity.
        UIKit.gone(findViewById<TextView>(R.id.minTemp))
        UIKit.gone(findViewById<TextView>(R.id.maxTemp))

        // setEvaluateInfo runs last, after the chart and touch info have been updated.
        setEvaluateInfo()
    }, {
    }, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Monthly form of fetchWeeklyData, using dateRange 3 with monthCalendar, chartMonthly and 30 as
 * the last fill argument.
 */
fun TemperatureDataSummaryXtActivity.fetchMonthlyData() {
    val familyId = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val body = hashMapOf<String, Any?>(
            "familyUserId" to familyId,
            "mainUserId" to UserConfigMMKV.user?.uid,
            "cardType" to "Temperature",
            "dateRange" to 3,
            "dateStr" to TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd"),
        )
        val moduleDataList = getRequest(
            "/user/module/getMeasureDataBox",
            body,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<ModuleData>() {}).await()
        val moduleData = moduleDataList.getModuleData("tw")
        val temperatureList = moduleData?.itemData?.temperaturePack?.valueList ?: arrayListOf()
        findViewById<TextView>(R.id.emptyTempItem).visibility =
            if (temperatureList.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.chartAndDataLayout).visibility =
            if (temperatureList.isEmpty()) View.GONE else View.VISIBLE
        val chart = findViewById<LineChart>(R.id.chartMonthly)

        fillTemperatureMultiDaysChartData(
            monthCalendar,
            temperatureList,
            this@fetchMonthlyData,
            chart,
            30
        )
        UIKit.gone(findViewById<View>(R.id.noDataTip))

        val time = temperatureList.lastOrNull()
        if (time == null) {
            setTouchInfo()
        } else {
            setTouchInfo(
                time.recordTime,
                time.avgValue,
                time.minValue,
                time.maxValue
            )
        }
        // As in the weekly load, the daily-only min and max texts are hidden here.
        UIKit.gone(findViewById<TextView>(R.id.minTemp))
        UIKit.gone(findViewById<TextView>(R.id.maxTemp))

        setEvaluateInfo()
    }, {
    }, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Yearly form of fetchWeeklyData, using dateRange 4 with yearCalendar, chartYearly and 12. Its
 * dateStr still carries a full day, taken from wherever yearCalendar was last left.
 */
fun TemperatureDataSummaryXtActivity.fetchYearlyData() {
    val familyId = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val body = hashMapOf<String, Any?>(
            "familyUserId" to familyId,
            "mainUserId" to UserConfigMMKV.user?.uid,
            "cardType" to "Temperature",
            "dateRange" to 4,
            "dateStr" to TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd"),
        )
        val moduleDataList = getRequest(
            "/user/module/getMeasureDataBox",
            body,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<ModuleData>() {}).await()
        val moduleData = moduleDataList.getModuleData("tw")
        val temperatureList = moduleData?.itemData?.temperaturePack?.valueList ?: arrayListOf()
        findViewById<TextView>(R.id.emptyTempItem).visibility =
            if (temperatureList.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.chartAndDataLayout).visibility =
            if (temperatureList.isEmpty()) View.GONE else View.VISIBLE
        val chart = findViewById<LineChart>(R.id.chartYearly)

        fillTemperatureMultiDaysChartData(
            yearCalendar,
            temperatureList,
            this@fetchYearlyData,
            chart,
            12
        )
        UIKit.gone(findViewById<View>(R.id.noDataTip))

        val time = temperatureList.lastOrNull()
        if (time == null) {
            setTouchInfo()
        } else {
            setTouchInfo(
                time.recordTime,
                time.avgValue,
                time.minValue,
                time.maxValue
            )
        }
        // The daily-only min and max texts are hidden again for the year view.
        UIKit.gone(findViewById<TextView>(R.id.minTemp))
        UIKit.gone(findViewById<TextView>(R.id.maxTemp))

        setEvaluateInfo()
    }, {
    }, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        // The loading layout is hidden by the fourth block, just as in the other three loads.
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}
