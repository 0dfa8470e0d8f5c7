/*
 * Robolectric tests drive the blood-oxygen screens against the readings seeded by DataTestKit,
 * which starts activities, clicks views and records what the app uploads. Most tests step the
 * dashboard back one day to reach yesterday's seed readings. They then read labels, switch the
 * date tabs or follow a click into the next started activity. Values that arrive after loading are
 * read inside kit.idle, and kit.stop runs after every test.
 */
package com.mellabex.health.module.data.spo2h

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.view.RulerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class Spo2hTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own kit.
     */
    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("SpO2")), no extras. */
    private fun dashboard(): Spo2hDataSummaryActivity = kit.start(Intent(kit.app, Spo2hDataSummaryActivity::class.java))

    private fun visible(a: android.app.Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Yesterday's seed readings: 96, 93, 97 at night and 98 at 14:00. */
    private fun yesterday(): Spo2hDataSummaryActivity = dashboard().also {
        kit.click(it, R.id.previousDate)
        // The chart layout is checked for visibility before the helper returns, so the dashboard
        // it hands back has yesterday's readings shown.
        assertTrue(kit.idle { visible(it, R.id.chartAndDataLayout) })
    }

    @Test
    fun dashboardShowsTheDaysReadingsAndRatingsThenTheYear() {
        val a = yesterday()
        // The average of 96, 93, 97 and 98 is 384 / 4 = 96; startsWith allows text after the
        // percentage.
        assertTrue(kit.text(a, R.id.avgSpo2h).startsWith("96%"))
        assertTrue(kit.text(a, R.id.maxSpo2h).startsWith("98%"))
        assertTrue(kit.text(a, R.id.minSpo2h).startsWith("93%"))
        // subModuleData1 holds the latest reading, the 98 taken at 14:00.
        assertEquals("98%", kit.text(a, R.id.subModuleData1))
        // 93 is low, the three others are normal or good
        assertTrue(kit.idle { kit.text(a, R.id.headNormalCount).contains("4") })
        assertTrue(kit.text(a, R.id.headAbnormalCount).contains("1"))
        // Tab 3 is the year: its chart must replace the daily one, and the next-date arrow must
        // end at half alpha.
        a.findViewById<TabLayout>(R.id.dateTabLayout).run { selectTab(getTabAt(3)) }
        assertTrue(visible(a, R.id.chartYearly) && !visible(a, R.id.chartDaily))
        assertTrue(kit.idle { a.findViewById<View>(R.id.nextDate).alpha == 0.5f })
    }

    @Test
    fun readingEnteredByHandIsUploadedAndShown() {
        val a = dashboard()
        kit.click(a, R.id.headChartCenterButton)
        val input = kit.start<InputSpo2hActivity>(kit.nextStarted())
        // The entry screen starts at 95.0, so committing without moving the ruler sends 95 with
        // measureMode 2.
        assertEquals("95.0", kit.text(input, R.id.spo2h))
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        // last() takes the most recent upload of type "spo2".
        val saved = kit.readings("spo2").last()
        assertEquals(listOf(95.0, 2.0), listOf("value1", "measureMode").map { saved[it].asDouble })
        // A second dashboard is opened to show that the uploaded value is read back as the latest.
        val again = dashboard()
        assertTrue(kit.idle { kit.text(again, R.id.subModuleData1) == "95%" })
    }

    /** The ruler holds the entry to 90–100 %: a value outside is never sent. */
    @Test
    fun entryOutsideTheRulerRangeIsHeldToItsBound() {
        val input = kit.start(InputSpo2hActivity::class.java)
        input.findViewById<RulerView>(R.id.rulerView).setValue(85f)
        // 85 is shown as the lower bound 90.0, and 101 is sent as the upper bound 100.0.
        assertEquals("90.0", kit.text(input, R.id.spo2h))
        input.findViewById<RulerView>(R.id.rulerView).setValue(101f)
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        assertEquals(100.0, kit.readings("spo2").last()["value1"].asDouble, 0.001)
    }

    @Test
    fun daysWithReadingsListOpensThatDay() {
        // 04:00 today in the device's zone, as epoch milliseconds, is the reading's time.
        val fourAm = LocalDate.now().atTime(4, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        kit.addReading("t1", "spo2", fourAm, 91)
        val detail = kit.openTodayFromDayList<Spo2hDailyDataListActivity, Spo2hDailyDataActivity>(dashboard())
        // The 04:00 reading counts as night, so the day's detail shows it as the night minimum.
        assertTrue(kit.idle { kit.text(detail, R.id.nightMinSpo2h).contains(": 91%") })
    }

    @Test
    fun ratingStatisticsNeedTheMemberBenefitThenCountThePeriod() {
        // The detail is opened from yesterday's dashboard, so the counts cover the four seed
        // readings.
        val detail = kit.openBehindBenefit<Spo2hRagingDetailActivity>(yesterday(), R.id.spo2hLatestInfoLayout, 35)
        val normal = detail.findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter!!
        val abnormal = detail.findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter!!
        // header + source subtitle + one row each: the good and normal readings merge into one row
        assertTrue(kit.idle { normal.itemCount == 3 && abnormal.itemCount == 3 })
    }
}
