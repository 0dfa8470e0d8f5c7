/*
 * Robolectric tests drive the body-temperature screens through DataTestKit against its seeded
 * readings. The dashboard tests step back to yesterday, where 36.5 and 37.8 are seeded, and check
 * the labels, rating counts and tab charts. The entry tests move the ruler or commit its start
 * value and read back what was uploaded under "tw". One test delivers the entry screen's result to
 * the dashboard by hand. The last test uses a day with no readings to reach the empty states.
 */
package com.mellabex.health.module.data.temperature

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.tools.forColor
import com.mellabex.health.view.RulerView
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
class TemperatureTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own kit.
     */
    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("Temperature")). */
    private fun dashboard(): TemperatureDataSummaryXtActivity = kit.start(Intent(kit.app, TemperatureDataSummaryXtActivity::class.java))

    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Yesterday's seed readings: 36.5 at 08:00 and 37.8 at 20:00. */
    private fun yesterday(): TemperatureDataSummaryXtActivity = dashboard().also {
        kit.click(it, R.id.previousDate)
        // The chart layout becomes visible only once yesterday's readings are shown, so callers
        // can read them at once.
        assertTrue(kit.idle { visible(it, R.id.chartAndDataLayout) })
    }

    @Test
    fun dashboardShowsTheDaysReadingsAndRatingsThenTheMonth() {
        val a = yesterday()
        assertTrue(kit.text(a, R.id.minTemp).startsWith("36.5"))
        assertTrue(kit.text(a, R.id.maxTemp).startsWith("37.8"))
        // The latest reading is the 37.8 at 20:00, labelled too high because it lies above the
        // 36.0–37.2 normal range.
        assertEquals("20:00", kit.text(a, R.id.dataPointTime))
        assertEquals(kit.app.getString(R.string.too_high), kit.text(a, R.id.tempLabel))
        assertTrue(kit.idle { kit.text(a, R.id.headAbnormalCount).contains("1") })
        assertTrue(kit.text(a, R.id.headNormalCount).contains("2"))
        // Tab 2 is the month: its chart replaces the daily one, and the min label gives way to
        // subMaxTemp.
        a.findViewById<TabLayout>(R.id.dateTabLayout).run { selectTab(getTabAt(2)) }
        assertTrue(kit.idle { visible(a, R.id.chartMonthly) && !visible(a, R.id.chartDaily) })
        assertTrue(kit.idle { !visible(a, R.id.minTemp) && visible(a, R.id.subMaxTemp) })
    }

    /** The input screen hands the reading's time back, and the dashboard moves to that day. */
    @Test
    fun readingEnteredByHandIsUploadedAndTheDashboardShowsItsDay() {
        val a = yesterday()
        kit.click(a, R.id.headChartCenterButton)
        // The request intent is kept so that the result can later be delivered to the dashboard
        // against it.
        val request = kit.nextStarted()
        val input = kit.start<InputTemperatureActivity>(request)
        // Committing untouched sends the ruler's start value 36.0 with measureMode 2.
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        val saved = kit.readings("tw").last()
        assertEquals(listOf(36.0, 2.0), listOf("value1", "measureMode").map { saved[it].asDouble })
        // Robolectric does not return the finished input's result by itself, so the test passes
        // its result intent in; the dashboard then moves from yesterday to today.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(input).resultIntent)
        assertTrue(kit.idle { kit.text(a, R.id.selectedDate) == LocalDate.now().toString() })
        assertTrue(kit.idle { kit.text(a, R.id.subModuleData1).startsWith("36.0") })
    }

    /** Readings outside 36.0–37.2 °C show in the error colour while the ruler moves. */
    @Test
    fun valueOutsideTheNormalRangeIsMarked() {
        val input = kit.start(InputTemperatureActivity::class.java)
        val value = input.findViewById<TextView>(R.id.temperature)
        input.findViewById<RulerView>(R.id.rulerView).setValue(38.5f)
        assertEquals("38.5", value.text.toString())
        // 38.5 lies above 37.2, so the error colour is used. 37.2 is the bound itself and is not
        // marked, so the range includes its edge.
        assertEquals(R.color.label_error.forColor(), value.currentTextColor)
        input.findViewById<RulerView>(R.id.rulerView).setValue(37.2f)
        assertTrue(value.currentTextColor != R.color.label_error.forColor())
    }

    @Test
    fun daysWithReadingsListOpensThatDay() {
        // 09:00 today in the device's zone, as epoch milliseconds.
        val nineAm = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        kit.addReading("t1", "tw", nineAm, 38.2)
        val detail = kit.openTodayFromDayList<TemperatureDailyDataListActivity, TemperatureDailyDataActivity>(dashboard())
        // The 38.2 °C reading is the day's only one, so it is also its maximum.
        assertTrue(kit.idle { kit.text(detail, R.id.maxTemp).endsWith(": 38.2°C") })
    }

    @Test
    fun ratingStatisticsNeedTheMemberBenefitThenCountThePeriod() {
        val detail = kit.openBehindBenefit<TemperatureRagingDetailActivity>(yesterday(), R.id.tempLatestInfoLayout, 50)
        val normal = detail.findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter!!
        val abnormal = detail.findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter!!
        // Header, source subtitle and one row make 3 items in each list.
        assertTrue(kit.idle { normal.itemCount == 3 && abnormal.itemCount == 3 })
    }

    /** Today has no reading: the dashboard shows its empty item and the rating statistics their empty page. */
    @Test
    fun dayWithoutReadingsShowsTheEmptyStates() {
        // This test clicks the info layout itself rather than going through openBehindBenefit, so
        // it calls kit.grant first with the same 50.
        kit.grant("10002", 50)
        val a = dashboard()
        // "--:--" takes the place of a reading's time when the day has none.
        assertTrue(kit.idle { kit.text(a, R.id.dataPointTime) == "--:--" })
        assertTrue(visible(a, R.id.emptyTempItem) && !visible(a, R.id.chartAndDataLayout))
        kit.click(a, R.id.tempLatestInfoLayout)
        // The wait's result is not asserted: it only lets the start be queued before nextStarted
        // takes it.
        kit.idle { shadowOf(kit.app).peekNextStartedActivity() != null }
        val detail = kit.start<TemperatureRagingDetailActivity>(kit.nextStarted())
        // emptyText may be missing from the page, so a null view counts as not shown.
        assertTrue(kit.idle { detail.findViewById<View>(R.id.emptyText)?.isShown == true })
    }
}
