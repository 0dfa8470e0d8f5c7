package com.mellabex.health.module.data.sleep

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.data.spo2h.Spo2hDataSummaryActivity
import com.mellabex.health.view.SleepDiagram
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class SleepTest {

    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("Sleep")). */
    private fun dashboard(): SleepDataSummaryXtActivity = kit.start(Intent(kit.app, SleepDataSummaryXtActivity::class.java))

    private fun visible(a: android.app.Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun todayAt(h: Int) = LocalDate.now().atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** A night the watch sent for today, waking at 05:00, one [sleepLine] character a minute. */
    private fun addNight(duid: String, sleepLine: String) = synchronized(kit.server.state) {
        kit.server.state.list("readings").add(JsonObject().apply {
            addProperty("duid", duid); addProperty("uid", "10002"); addProperty("measureItemType", "sleep_standard")
            addProperty("recordTime", todayAt(5)); addProperty("sleepLine", sleepLine)
        })
    }

    /** Tonight: 1 h light then 1 h deep sleep, and a SpO2 of 94 at 04:00. */
    private fun addTonight() {
        addNight("t1", "0".repeat(60) + "1".repeat(60))
        kit.addReading("t2", "spo2", todayAt(4), 94)
    }

    /** The dashboard stepped back to yesterday: the seed's night of 7 h 15 min with one wake-up. */
    private fun lastNight(): SleepDataSummaryXtActivity = dashboard().also {
        kit.click(it, R.id.previousDate)
        assertTrue(kit.idle { visible(it, R.id.validSleepItem) })
    }

    @Test
    fun dashboardShowsLastNightAndTheNightSpo2ThenOtherPeriods() {
        addTonight()
        val a = lastNight()
        assertTrue(kit.idle { kit.text(a, R.id.sleepTotalTime) == "7h15min" }) // after tonight's 2 h night has shown
        assertTrue(kit.idle { kit.text(a, R.id.nightSpo2hValue) == "95" })
        assertEquals(kit.app.getString(R.string.normal), kit.text(a, R.id.label))
        kit.click(a, R.id.validNightSpo2hItem)
        val spo2 = kit.nextStarted()
        assertEquals(Spo2hDataSummaryActivity::class.java.name, spo2.component!!.className)
        assertEquals(0, spo2.getIntExtra("arg1", -1))
        val day = java.time.Instant.ofEpochMilli(spo2.getLongExtra("arg2", 0)).atZone(ZoneId.systemDefault()).toLocalDate()
        assertEquals(LocalDate.now().minusDays(1), day)
        a.findViewById<TabLayout>(R.id.dateTabLayout).run { selectTab(getTabAt(1)) }
        val week = a.findViewById<BarChart>(R.id.chartWeekly)
        assertTrue(kit.idle { week.data != null })
        assertTrue(visible(a, R.id.chartWeekly) && !visible(a, R.id.chartDaily) && !visible(a, R.id.validNightSpo2hItem))
    }

    /** SleepDurationAdapter drops the REM row without REM time and the wake-up row without wake-ups. */
    @Test
    fun metricRowsWithoutTimeAreLeftOut() {
        val a = lastNight()
        val list = a.findViewById<RecyclerView>(R.id.sleepDataList)
        // no REM stage in the seed nights; last night woke up once
        assertEquals(4, list.adapter!!.itemCount)
        kit.click(a, R.id.previousDate)
        // the night before: 4 h 40 min without waking up
        assertTrue(kit.idle { kit.text(a, R.id.sleepTotalTime) == "4h40min" })
        assertEquals(3, list.adapter!!.itemCount)
    }

    /** A night awake throughout has no sleep time: its shares of deep and light sleep are left blank. */
    @Test
    fun aNightWithoutSleepLeavesTheSharesBlank() {
        addNight("t3", "2".repeat(60))
        val a = dashboard()
        val list = a.findViewById<RecyclerView>(R.id.sleepDataList)
        assertTrue(kit.idle { visible(a, R.id.validSleepItem) })
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        assertEquals("", list.getChildAt(1).findViewById<TextView>(R.id.itemData).text.toString())
        list.getChildAt(1).performClick()
        val explain = kit.start<SleepSubModuleExplainActivity>(kit.nextStarted())
        assertEquals("", kit.text(explain, R.id.percent))
    }

    /** REM minutes (digit 3) are drawn in the night's diagram, in the top band. */
    @Test
    fun remSleepIsDrawnInTheDiagram() {
        addNight("t4", "0".repeat(30) + "3".repeat(30) + "1".repeat(30))
        val a = dashboard()
        assertTrue(kit.idle { visible(a, R.id.validSleepItem) })
        val diagram = a.findViewById<SleepDiagram>(R.id.chartDaily)
        diagram.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY))
        diagram.layout(0, 0, 900, 160)
        val canvas = Canvas(Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888))
        diagram.draw(canvas)
        // a minute is 10 px wide, so the REM half hour starts at x 300; the top band spans y 20 to 60
        val rem = (0 until shadowOf(canvas).roundRectPaintHistoryCount).map { shadowOf(canvas).getDrawnRoundRect(it) }.single { it.left == 300f }
        assertEquals(20f to 60f, rem.top to rem.bottom)
    }

    @Test
    fun metricRowOpensItsExplanation() {
        val a = lastNight()
        val list = a.findViewById<RecyclerView>(R.id.sleepDataList)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        list.getChildAt(0).performClick()
        val explain = kit.start<SleepSubModuleExplainActivity>(kit.nextStarted())
        assertEquals(kit.app.getString(R.string.what_is_sleep_duration), kit.text(explain, R.id.appBarTitle))
        assertEquals(kit.app.getString(R.string.regular), kit.text(explain, R.id.level))
        assertEquals("7h15min", kit.text(explain, R.id.duration))
    }

    @Test
    fun nightsWithDataListOpensThatNightsStagesAndSpo2() {
        addTonight()
        val detail = kit.openTodayFromDayList<SleepDailyDataListActivity, SleepDailyDataActivity>(dashboard())
        assertTrue(kit.idle { kit.text(detail, R.id.sleepInfo).startsWith("Total sleep 2 h 0 min") })
        assertTrue(kit.text(detail, R.id.sleepRange).endsWith("05:00"))
        assertTrue(kit.idle { kit.text(detail, R.id.nightSpo2hInfo).contains(": 94%") })
    }

    @Test
    fun ratingStatisticsNeedTheMemberBenefitThenCountThePeriod() {
        val detail = kit.openBehindBenefit<SleepRagingDetailActivity>(lastNight(), R.id.sleepLatestInfoLayout, 31)
        // header + source subtitle + the one normal night; no abnormal night yesterday
        assertTrue(kit.idle { detail.findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter!!.itemCount == 3 })
        assertEquals(0, detail.findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter!!.itemCount)
    }
}
