/*
 * Tests the blood lipid screens for member 10002: the dashboard opened by the same Intent a home
 * card uses, manual input, and the history with deletion. Tests read the "bf" readings the server
 * starts with and sometimes edit them before the dashboard starts. Each then waits with kit.idle
 * for the lists the screens fill from server replies. Rows are read only after those lists are
 * laid out by hand.
 */
package com.mellabex.health.module.data.bloodFats

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BloodFatsTest {

    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("BloodLipids")). */
    private fun dashboard(): BloodFatsDataSummaryActivity =
        kit.start(Intent(kit.app, BloodFatsDataSummaryActivity::class.java))

    /**
     * Lays the list out into 1000×4000 so its row views exist before they are read.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Null for a view that isn't VISIBLE, so a hidden value is told apart from an empty one.
     */
    private fun shown(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun dashboardStepsToTheDayOfTheLatestLipidReading() {
        // single() fails unless the server holds exactly one bf reading; its value2 becomes 0.9
        // before the dashboard loads.
        kit.readings("bf").single().addProperty("value2", 0.9)
        val a = dashboard()
        val list = a.findViewById<RecyclerView>(R.id.bloodFatsModuleList)
        assertTrue(kit.idle { list.adapter?.itemCount == 3 })
        // today has no reading: no value is shown, not "0.0"
        assertEquals(listOf(null, null, null), rows(list).map { shown(it, R.id.bfValue) })
        // Two steps back reach that reading's day, where 5.6, 3.1 and 0.9 are rated High, Normal
        // and Low.
        kit.click(a, R.id.previousDate); kit.click(a, R.id.previousDate)
        assertTrue(kit.idle { rows(list).map { shown(it, R.id.bfValue) } == listOf("5.6", "3.1", "0.9") })
        assertEquals(listOf("High", "Normal", "Low"), rows(list).map { shown(it, R.id.bfStatus) })
        // Once the date has moved back, the forward button is enabled.
        assertTrue(a.findViewById<View>(R.id.nextDate).isEnabled)
    }

    @Test
    fun lipidValuesEnteredByHandAreSavedInTheirFieldsAndShownToday() {
        val a = dashboard()
        kit.click(a, R.id.inputManually)
        val input = kit.start<InputBloodFatsActivity>(kit.nextStarted())
        // Committing without moving the rulers saves their starting values.
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        val saved = kit.readings("bf").last()
        // total, HDL, LDL as the rulers start: 5.1, 1.5, 3.0
        assertEquals(listOf(5.1, 1.5, 3.0), listOf("value1", "value2", "value3").map { Math.round(saved[it].asDouble * 10) / 10.0 })
        val again = dashboard()
        val list = again.findViewById<RecyclerView>(R.id.bloodFatsModuleList)
        // A new dashboard shows the saved reading; startsWith allows for any text after 5.1.
        assertTrue(kit.idle { rows(list).firstOrNull()?.let { shown(it, R.id.bfValue) }?.startsWith("5.1") == true })
    }

    @Test
    fun historyListsTheRecordAndDeletesIt() {
        val a = dashboard()
        val list = a.findViewById<RecyclerView>(R.id.bloodFatsModuleList)
        kit.idle { list.adapter?.itemCount == 3 }
        // The row's content area opens the history.
        rows(list)[0].findViewById<View>(R.id.bfContentLayout).performClick()
        val his = kit.start<BloodFatsHistoryActivity>(kit.nextStarted())
        val hisList = his.findViewById<RecyclerView>(R.id.bloodFatsRecycler)
        assertTrue(kit.idle { hisList.adapter?.itemCount == 1 })
        assertEquals("5.6 mmol/L", rows(hisList)[0].findViewById<TextView>(R.id.totalValue).text.toString())
        // Delete asks first; after confirmAlert, both the list and the server's bf readings are
        // empty.
        rows(hisList)[0].findViewById<View>(R.id.delDevice).performClick()
        kit.confirmAlert(his)
        assertTrue(kit.idle { hisList.adapter?.itemCount == 0 })
        assertTrue(kit.readings("bf").isEmpty())
    }
}
