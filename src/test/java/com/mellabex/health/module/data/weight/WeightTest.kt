/*
 * Robolectric tests cover the weight screens for member 10002, whose seeded weights today are 58.6
 * and then 58.0 kg at a height of 160 cm. The dashboard tests check the BMI, its band on the
 * indicator bar and the trend rows. They also check the target range drawn as chart limit lines
 * and the year mean. The entry tests read uploads under "weight". The list test deletes a record
 * and checks what remains. rows forces a layout so that RecyclerView children can be read, and
 * band reads the bar's private index by reflection.
 */
package com.mellabex.health.module.data.weight

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.data.RiskHistoryActivity
import com.mellabex.health.view.DotIndicatorBar
import com.mellabex.health.view.RulerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeightTest {

    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("Weight")). */
    private fun dashboard(): WeightDataSummaryXtActivity = kit.start(Intent(kit.app, WeightDataSummaryXtActivity::class.java))

    /**
     * The list is measured and laid out into 1000 × 4000 px so that its rows are bound. Only
     * laid-out children are counted, so a smaller box could drop rows.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * indicatorIndex is private, so it is read by reflection; renaming that field breaks these
     * tests at run time, not at compile time.
     */
    private fun band(a: WeightDataSummaryXtActivity) = DotIndicatorBar::class.java.getDeclaredField("indicatorIndex")
        .apply { isAccessible = true }.getInt(a.findViewById<DotIndicatorBar>(R.id.bmiStepBar))

    @Test
    fun weekShowsBmiTrendAndTheTargetLines() {
        val a = dashboard()
        // 58.6 then 58.0 kg today; member 10002 is 160 cm tall
        assertTrue(kit.idle { kit.text(a, R.id.currentBmi) == "22.7" })
        assertEquals(1, band(a))
        assertEquals("58.0", kit.text(a, R.id.subModuleData1))
        val trend = rows(a.findViewById(R.id.trendRecyclerView)).map { it.findViewById<TextView>(R.id.weight).text.toString() }
        // The rows are the first weight, the latest weight and their change: 58.6 − 58.0 = 0.6.
        assertEquals(listOf("58.6", "58.0", "0.6"), trend)
        // The bounds are BMI 18.5 and 25 at 1.6 m: 18.5 × 2.56 = 47.36 → 47.4 and 25 × 2.56 =
        // 64.0. The weekly chart draws both as right-axis limit lines, the upper one first.
        assertTrue(kit.idle { kit.text(a, R.id.controlTarget) == "47.4~64.0 kg" })
        assertEquals(listOf(64.0f, 47.4f), a.findViewById<LineChart>(R.id.chartWeekly).axisRight.limitLines.map { it.limit })
        // the year tab shows the month's mean
        a.findViewById<TabLayout>(R.id.dateTabLayout).run { selectTab(getTabAt(2)) }
        // The year tab shows the mean: (58.6 + 58.0) / 2 = 58.3.
        assertTrue(kit.idle { kit.text(a, R.id.subModuleData1) == "58.3" })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chartYearly).visibility)
    }

    /** Bands share their edges and the lower one wins: 25.0 is still ideal. */
    @Test
    fun bmiBandOfTheLatestWeight() {
        // 23:59 today puts each added reading after the seed readings, and adding i makes every
        // new one later than the one before.
        val lateToday = java.time.LocalDate.now().atTime(23, 59).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        // At 1.6 m, 64.0 kg gives BMI 25.0, the shared edge, which stays in band 1. 80.0 gives
        // 31.25 (band 3), and 102.5 gives about 40.0 (band 5).
        for ((i, pair) in listOf(64.0 to 1, 80.0 to 3, 102.5 to 5).withIndex()) {
            val (kg, expected) = pair
            kit.addReading("t$kg", "weight", lateToday + i, kg)
            // A new dashboard is opened on each pass so that it loads the reading just added.
            val a = dashboard()
            assertTrue(kit.idle { kit.text(a, R.id.subModuleData1) == kg.toString() })
            // The message names the weight whose band was wrong.
            assertEquals("$kg kg", expected, band(a))
        }
    }

    @Test
    fun weightEnteredByHandIsUploaded() {
        val a = dashboard()
        kit.click(a, R.id.inputManually)
        val input = kit.start<InputWeightActivity>(kit.nextStarted())
        // The entry screen starts at 60.0, and committing it untouched sends that value.
        assertEquals("60.0", kit.text(input, R.id.weight))
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        assertEquals(60.0, kit.readings("weight").last()["value1"].asDouble, 0.001)
    }

    /** The ruler runs 30 to 150 kg: a value past its end is taken as 150. */
    @Test
    fun entryBeyondTheRulerIsKeptAtItsEnd() {
        val input = kit.start(InputWeightActivity::class.java)
        input.findViewById<RulerView>(R.id.rulerView).setValue(180f)
        // 180 is past the ruler's end, so it is shown and sent as 150.0.
        assertEquals("150.0", kit.text(input, R.id.weight))
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        assertEquals(150.0, kit.readings("weight").last()["value1"].asDouble, 0.001)
    }

    @Test
    fun allRecordsListAndDeleteOne() {
        val a = dashboard()
        kit.click(a, R.id.hisData)
        val all = kit.start<AllWeightDataActivity>(kit.nextStarted())
        val list = all.findViewById<RecyclerView>(R.id.weightRecycler)
        assertTrue(kit.idle { list.adapter?.itemCount == 2 })
        // The list is newest first, so row 0 is the later 58.0 reading.
        assertEquals("58.0 kg", rows(list)[0].findViewById<TextView>(R.id.weight).text.toString())
        rows(list)[0].findViewById<View>(R.id.delDevice).performClick()
        // Deleting asks for confirmation first; confirmAlert accepts it.
        kit.confirmAlert(all)
        assertTrue(kit.idle { list.adapter?.itemCount == 1 })
        // Only the earlier 58.6 reading is left on the server.
        assertEquals(listOf(58.6), kit.readings("weight").map { it["value1"].asDouble })
    }

    /** The weight card's evaluation opens the risk records of the Weight card. */
    @Test
    fun evaluationHistoryListsTheWeightEvaluations() {
        val a = dashboard()
        kit.click(a, R.id.weightLatestInfoLayout)
        val start = kit.nextStarted()
        // arg1 "Weight" names the card whose risk records the history page lists.
        assertEquals("Weight", start.getStringExtra("arg1"))
        val his = kit.start<RiskHistoryActivity>(start)
        val list = his.findViewById<RecyclerView>(R.id.historyRecordList)
        assertTrue(kit.idle { list.adapter?.itemCount == 1 })
        assertEquals("Ideal weight", rows(list)[0].findViewById<TextView>(R.id.riskTitle).text.toString())
    }
}
