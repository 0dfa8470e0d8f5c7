/*
 * Checks the blood-sugar dashboard itself against the seeded week: the headline cards, the period
 * filter, entry by hand, the record list and the rating detail behind the member benefit. Screens
 * are opened as Robolectric records them, through kit.nextStarted(). Asynchronous loads are
 * awaited with kit.idle, and its boolean result is asserted wherever the wait itself is the check.
 * rows and pickPeriod force a RecyclerView layout so that rows exist and can be clicked.
 */
package com.mellabex.health.module.data.bloodSugar

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BloodSugarTest {

    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("BloodSugar")). */
    private fun dashboard(): BloodSugarDataSummaryXtActivity =
        kit.start(Intent(kit.app, BloodSugarDataSummaryXtActivity::class.java))

    /**
     * Checks only the view's own visibility, unlike isShown, so a visible view inside a hidden
     * parent still counts.
     */
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Lays the list out at 1000 x 4000 px so Robolectric creates its row views; rows beyond that
     * height are not returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Picks row [index] of the period dialog (all, before meal, after meal, fasting, random). */
    private fun pickPeriod(a: BloodSugarDataSummaryXtActivity, index: Int) {
        kit.click(a, R.id.bsPeriod)
        // The period picker is a dialog fragment, and its rows exist only after its RecyclerView
        // is laid out.
        val dialog = kit.dialog(a)!!
        rows(dialog.requireView().findViewById(R.id.dialogRecyclerView))[index].performClick()
        // Lets the dashboard reload for the new period before the caller reads it.
        kit.idle()
    }

    @Test
    fun weekDashboardShowsTheLatestReadingAndTheHbA1cKetoneUricAcidAndGoalCards() {
        val a = dashboard()
        // today: 5.6 fasting, 9.1 after meal, 6.2 before meal; the latest is shown, 9.1 is too high
        // the goals card loads after the sugar, HbA1c, ketone and uric-acid cards
        assertTrue(kit.idle { visible(a, R.id.bsControlLayout) })
        // 6.2 is the latest of the three readings; 9.1 is the one abnormal reading and the week's
        // maximum.
        assertEquals("6.2", kit.text(a, R.id.bsValue))
        assertTrue(kit.text(a, R.id.headAbnormalCount).contains("1"))
        assertTrue(kit.text(a, R.id.maxBs).startsWith("9.1"))
        // hba1cFlag is compared with literal English text, so this check depends on the
        // default-locale strings.
        assertTrue(kit.text(a, R.id.hba1cValue).startsWith("6.4") && kit.text(a, R.id.hba1cFlag) == "High")
        assertTrue(visible(a, R.id.validBkDataLayout) && kit.text(a, R.id.bkValue).startsWith("0.3"))
        // No uric-acid reading is seeded, so only the empty item shows.
        assertTrue(visible(a, R.id.emptyUaItem) && !visible(a, R.id.validUaDataLayout))
        assertTrue(kit.text(a, R.id.bsControlTarget1).endsWith("4.4~7.0"))
        // No glucometer is bound in the seed.
        assertEquals(kit.app.getString(R.string.bind_glucometer), kit.text(a, R.id.glucometerBindInfo))
    }

    /** The labels run all, before meal, after meal, fasting, random; the server filters by timePeriod 1 fasting, 2 after, 3 before. */
    @Test
    fun periodFilterSendsTheTimePeriodCodeOfThePickedLabel() {
        val a = dashboard()
        kit.idle { kit.text(a, R.id.bsValue) == "6.2" }
        // Index 3 is the fasting label, which the server filters as timePeriod 1, leaving only the
        // 5.6 reading.
        pickPeriod(a, 3)
        assertEquals(kit.app.getString(R.string.fasting_bs), kit.text(a, R.id.bsPeriod))
        assertTrue(kit.idle { kit.text(a, R.id.bsValue) == "5.6" })
        assertEquals(kit.app.getString(R.string.fasting_bs_normal_range), kit.text(a, R.id.bsNormalRangeTip))
        // Before meal (timePeriod 3) brings back 6.2, and after meal (timePeriod 2) brings back
        // 9.1.
        pickPeriod(a, 1)
        assertTrue(kit.idle { kit.text(a, R.id.bsValue) == "6.2" })
        pickPeriod(a, 2)
        assertTrue(kit.idle { kit.text(a, R.id.bsValue) == "9.1" })
        // no random reading this week: the chart section stays, with dashes
        pickPeriod(a, 4)
        assertTrue(kit.idle { kit.text(a, R.id.bsValue) == "--" })
        assertTrue(visible(a, R.id.validBsDataLayout))
    }

    @Test
    fun readingEnteredByHandKeepsItsPeriodAndTheNextEntryStartsOnIt() {
        val a = dashboard()
        kit.click(a, R.id.headChartCenterButton)
        // The chart's centre button opens entry by hand.
        val input = kit.start<InputBloodSugarActivity>(kit.nextStarted())
        // periods are shown random, fasting, before meal, after meal
        rows(input.findViewById(R.id.periodRecyclerView))[1].findViewById<View>(R.id.periodIcon).performClick()
        // The value is left at its default.
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        val saved = kit.readings("bs").last()
        // value1 5.0 is the untouched default, and timePeriod 1 is fasting, the row picked above.
        assertEquals(listOf(5.0, 1.0, 2.0), listOf("value1", "timePeriod", "measureMode").map { saved[it].asDouble })
        val next = kit.start<InputBloodSugarActivity>(Intent(kit.app, InputBloodSugarActivity::class.java))
        // A new entry screen opens on the period saved last, which the fasting range tip shows.
        assertEquals(kit.app.getString(R.string.fasting_bs_normal_range), kit.text(next, R.id.bloodSugarRangeTip))
    }

    @Test
    fun latestReadingCardOpensTheRecordListByMonth() {
        val a = dashboard()
        kit.idle { visible(a, R.id.bsControlLayout) }
        kit.click(a, R.id.bsLatestInfoLayout)
        // Waits until the card's click has recorded a launch.
        kit.idle { shadowOf(kit.app).peekNextStartedActivity() != null }
        val list = kit.start<BloodSugarRecordListActivity>(kit.nextStarted())
        val rv = list.findViewById<RecyclerView>(R.id.bsHistoryRecyclerView)
        // one month, expanded, with the week's three readings newest first
        assertEquals(4, rv.adapter!!.itemCount)
        val r = rows(rv)
        // drop(1) skips the month header.
        assertEquals(listOf("6.2", "9.1", "5.6"), r.drop(1).map { it.findViewById<android.widget.TextView>(R.id.bloodSugarValue).text.toString() })
        // Row 2 is the 9.1 after-meal reading.
        assertEquals(kit.app.getString(R.string.too_high), r[2].findViewById<android.widget.TextView>(R.id.grade).text.toString())
    }

    @Test
    fun ratingStatisticsNeedTheMemberBenefitThenCountTheWeek() {
        // kit.openBehindBenefit goes through the member-benefit step and returns the detail screen
        // opened from the pie chart.
        val detail = kit.openBehindBenefit<BloodSugarRagingDetailActivity>(dashboard(), R.id.headPieChart, 37)
        val normal = detail.findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter!!
        val abnormal = detail.findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter!!
        // header + source subtitle + one grade row each: two normal readings, one too high
        assertTrue(kit.idle { normal.itemCount == 3 && abnormal.itemCount == 3 })
    }
}
