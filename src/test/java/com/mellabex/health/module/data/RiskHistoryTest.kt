/*
 * Tests the risk history screens for member 10002 through DataTestKit. Once benefit 39 is granted,
 * the lipid dashboard's latest-info card leads to RiskHistoryActivity, and one of its records
 * leads to RiskHistoryDetailActivity. Other tests seed a grade record straight into server state
 * under its lock, or open RiskHistoryActivity directly with a card type in "arg1". Lists are laid
 * out by hand before their rows are read.
 */
package com.mellabex.health.module.data

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.bloodFats.BloodFatsDataSummaryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RiskHistoryTest {

    /**
     * Each test instance gets a new kit, and with it a new server and sign-in; tearDown stops it.
     */
    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    private fun rows(list: RecyclerView): List<View> {
        // Lays the list out into 1000×4000 so its row views exist. Callers run it again before
        // each read so rows bound since the last read are included.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun lipidRiskRecordsOpenForMembersAndShowTheirFactors() {
        val a = kit.start<BloodFatsDataSummaryActivity>(Intent(kit.app, BloodFatsDataSummaryActivity::class.java))
        val his = kit.openBehindBenefit<RiskHistoryActivity>(a, R.id.bfLatestInfoLayout, 39)
        val list = his.findViewById<RecyclerView>(R.id.historyRecordList)
        // The lipid card starts with exactly one risk record.
        assertTrue(kit.idle { list.adapter?.itemCount == 1 })
        assertEquals("Raised total cholesterol", rows(list)[0].findViewById<TextView>(R.id.riskTitle).text.toString())
        // "evaluate again" shows for the lipid card
        assertEquals(View.VISIBLE, his.findViewById<View>(R.id.collapseAppBarRightText).visibility)
        // The row click queues the detail screen's intent, which the kit then starts.
        rows(list)[0].performClick()
        val detail = kit.start<RiskHistoryDetailActivity>(kit.nextStarted())
        val factors = rows(detail.findViewById(R.id.factorRecyclerView))
        assertEquals("5.6 mmol/L", factors[0].findViewById<TextView>(R.id.factorSub).text.toString())
        assertTrue(kit.text(detail, R.id.reference).contains("2019 ESC/EAS"))
    }

    @Test
    fun aRecordWithoutRisksShowsAnEmptyTitle() {
        synchronized(kit.server.state) {
            // A second BloodLipids record for 10002 with an empty riskList; after it the list
            // holds two items, and row 0 has an empty title.
            kit.server.state.list("gradeRecords").add(JsonObject().apply {
                addProperty("pid", 610); addProperty("familyUserId", "10002"); addProperty("cardType", "BloodLipids")
                add("riskList", JsonArray()); addProperty("riskAssessmentTime", 1735900000000); addProperty("riskSource", 4)
                addProperty("healthStatus", "NORMAL")
            })
        }
        val his = kit.start<RiskHistoryActivity>(Intent(kit.app, RiskHistoryActivity::class.java).putExtra("arg1", "BloodLipids"))
        val list = his.findViewById<RecyclerView>(R.id.historyRecordList)
        assertTrue(kit.idle { list.adapter?.itemCount == 2 })
        assertEquals("", rows(list)[0].findViewById<TextView>(R.id.riskTitle).text.toString())
    }

    @Test
    fun evaluateAgainIsOnlyForTheFourEvaluatedCards() {
        val his = kit.start<RiskHistoryActivity>(Intent(kit.app, RiskHistoryActivity::class.java).putExtra("arg1", "Heart"))
        // For "Heart" the right-hand button is INVISIBLE as soon as the screen starts, before any
        // reply arrives.
        assertEquals(View.INVISIBLE, his.findViewById<View>(R.id.collapseAppBarRightText).visibility)
        // The result is not asserted; the assertEquals below checks the empty text itself.
        kit.idle { his.findViewById<View>(R.id.emptyText)?.isShown == true }
        assertEquals(kit.app.getString(R.string.no_history_risk), kit.text(his, R.id.emptyText))
    }

    @Test
    fun evaluationCardIsCoveredForNonMembersAndReadableForMembers() {
        val a = kit.start<BloodFatsDataSummaryActivity>(Intent(kit.app, BloodFatsDataSummaryActivity::class.java))
        val card = a.findViewById<View>(R.id.evaluateStatusLayout)
        // Without benefit 39 the evaluation card shows the blur view and the non-member text.
        assertTrue(kit.idle { card.findViewById<View>(R.id.memberBlurView).visibility == View.VISIBLE })
        assertEquals(kit.app.getString(R.string.evaluate_content_when_no_member), card.findViewById<TextView>(R.id.evaluateContent).text.toString())
        card.findViewById<View>(R.id.memberBlurView).performClick()
        kit.assertVipPrompt(a)
        kit.grant("10002", 39)
        // After the grant a new dashboard is started, and its card shows the evaluation text with
        // the blur view GONE.
        val again = kit.start<BloodFatsDataSummaryActivity>(Intent(kit.app, BloodFatsDataSummaryActivity::class.java))
        val card2 = again.findViewById<View>(R.id.evaluateStatusLayout)
        assertTrue(kit.idle { card2.findViewById<TextView>(R.id.evaluateContent).text.toString() == "Total cholesterol is above the range." })
        assertEquals(View.GONE, card2.findViewById<View>(R.id.memberBlurView).visibility)
    }
}
