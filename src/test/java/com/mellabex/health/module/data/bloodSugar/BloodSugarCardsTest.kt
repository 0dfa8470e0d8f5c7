/*
 * Walks the blood-sugar dashboard's secondary cards through the screens they open, under
 * Robolectric, against the server state that DataTestKit holds. Each test starts the dashboard,
 * waits for a card, clicks it, takes the recorded intent with kit.nextStarted() and starts that
 * activity itself, because Robolectric only records started activities. Results going back to a
 * caller are delivered by hand with receiveResult. Saved values are checked in the server state,
 * not only on screen, and the kit is stopped after every test.
 */
package com.mellabex.health.module.data.bloodSugar

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.data.bloodSugar.glucometer.BindGlucometerActivity
import com.mellabex.health.module.data.bloodSugar.glucometer.GlucometerInfoActivity
import com.mellabex.health.module.scan.ScanGlucometerQrCodeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The HbA1c, ketone / uric-acid and glucometer parts of the blood-sugar dashboard. */
@RunWith(RobolectricTestRunner::class)
class BloodSugarCardsTest {

    /**
     * JUnit 4 builds a new test instance, and so a new kit, for every test method.
     */
    private val kit = DataTestKit()

    /**
     * Runs after every test, pass or fail, so whatever kit.stop() shuts down does not carry into
     * the next test.
     */
    @After
    fun tearDown() = kit.stop()

    private fun dashboard(): BloodSugarDataSummaryXtActivity =
        kit.start(Intent(kit.app, BloodSugarDataSummaryXtActivity::class.java))

    /**
     * Robolectric gives a RecyclerView no child views until it is measured and laid out. The
     * explicit 1000 x 4000 px layout creates the rows, and only rows that fit that height are
     * returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Reads one TextView of a row as plain text; it throws if the row has no view with that id.
     */
    private fun cell(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun hbA1cYearShowsItsStatisticsAndAnAddedValueJoinsTheHistory() {
        val a = dashboard()
        // Waits until the HbA1c card with data is visible before clicking it.
        kit.idle { a.findViewById<View>(R.id.validHBA1CDataLayout).visibility == View.VISIBLE }
        kit.click(a, R.id.validHBA1CDataLayout)
        val year = kit.start<GHbDataActivity>(kit.nextStarted())
        // The year screen loads asynchronously; 6.4 is the seeded maximum and also the headline
        // value.
        assertTrue(kit.idle { kit.text(year, R.id.maxGHb) == "6.4" })
        assertEquals("6.4", kit.text(year, R.id.subModuleData1))
        kit.click(year, R.id.inputGHb)
        val launch = kit.nextStarted()
        val input = kit.start<InputGHbDataActivity>(launch)
        // Commits without typing, so the stored value is the form's starting value, 5.0 as
        // asserted next.
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        assertEquals(5.0, kit.readings("hba1c").last()["value1"].asDouble, 0.001)
        // Robolectric does not return results by itself. Delivering RESULT_OK for the launch
        // intent makes the year screen reload, and the new 5.0 becomes its minimum.
        shadowOf(year).receiveResult(launch, Activity.RESULT_OK, null)
        assertTrue(kit.idle { kit.text(year, R.id.minGHb) == "5.0" })
        kit.click(year, R.id.gHbHistory)
        val his = kit.start<GHbDataHistoryActivity>(kit.nextStarted())
        val list = his.findViewById<RecyclerView>(R.id.valueHistoryRecyclerView)
        // Two rows: the seeded 6.4 and the 5.0 just added.
        assertTrue(kit.idle { list.adapter?.itemCount == 2 })
        // too high in the colour of too high elsewhere (label_3)
        val high = rows(list).first { cell(it, R.id.value) == "6.4" }
        assertEquals(kit.app.getString(R.string.too_high), cell(high, R.id.grade))
        assertEquals(com.zenlenix.jkit.ResKit.forAttrColor(his, R.attr.label_3), high.findViewById<TextView>(R.id.grade).currentTextColor)
    }

    @Test
    fun uricAcidIsAddedWithTheMembersRangeAndListed() {
        val a = dashboard()
        // The uric-acid card is in its empty state because no uric-acid reading is seeded.
        kit.idle { a.findViewById<View>(R.id.emptyUaItem).visibility == View.VISIBLE }
        kit.click(a, R.id.emptyUaItem)
        val his = kit.start<UcOrUaHistoryActivity>(kit.nextStarted())
        // The history opens empty; isShown needs the view and all its parents to be visible.
        assertTrue(kit.idle { his.findViewById<View>(R.id.emptyText)?.isShown == true })
        kit.click(his, R.id.appBarRightButton)
        // Waits until the add button has recorded its launch before taking it.
        kit.idle { shadowOf(kit.app).peekNextStartedActivity() != null }
        // member 10002 is a woman
        val input = kit.start<InputUcOrUaActivity>(kit.nextStarted())
        assertEquals(kit.app.getString(R.string.female_normal_ua_range), kit.text(input, R.id.rangeTip))
        // As with HbA1c, committing untouched stores the form's starting value, here 200.0.
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        assertEquals(200.0, kit.readings("ua").last()["value1"].asDouble, 0.001)
        // Reopened directly rather than through the dashboard; arg1 selects uric acid with "ua"
        // and ketone with "uc", as the launch below shows.
        val again = kit.start<UcOrUaHistoryActivity>(Intent(kit.app, UcOrUaHistoryActivity::class.java).putExtra("arg1", "ua"))
        val list = again.findViewById<RecyclerView>(R.id.valueHistoryRecyclerView)
        assertTrue(kit.idle { list.adapter?.itemCount == 1 })
        // The one row pairs the stored value with its grade.
        assertEquals(listOf("200.0", kit.app.getString(R.string.normal)), rows(list)[0].let { listOf(cell(it, R.id.value), cell(it, R.id.grade)) })
        // ketone history: the seeded 0.3 mmol/L
        val uc = kit.start<UcOrUaHistoryActivity>(Intent(kit.app, UcOrUaHistoryActivity::class.java).putExtra("arg1", "uc"))
        val ucList = uc.findViewById<RecyclerView>(R.id.valueHistoryRecyclerView)
        assertTrue(kit.idle { ucList.adapter?.itemCount == 1 })
        // Ketone rows carry mmol/L as their unit.
        assertEquals(kit.app.getString(R.string.mmolL), cell(rows(ucList)[0], R.id.unit))
    }

    @Test
    fun glucometerIsBoundFromAScanShownWithItsBindTimeAndUnbound() {
        val a = dashboard()
        // The bind-info text stays empty until the dashboard has loaded the glucometer state.
        kit.idle { kit.text(a, R.id.glucometerBindInfo).isNotEmpty() }
        kit.click(a, R.id.glucometerBindInfo)
        val bind = kit.start<BindGlucometerActivity>(kit.nextStarted())
        // The scan starts from the text field's end icon, found by the Material library's own id,
        // not from a button of the screen.
        bind.findViewById<TextInputLayout>(R.id.inputLayout).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val scan = kit.nextStarted()
        assertEquals(ScanGlucometerQrCodeActivity::class.java.name, scan.component!!.className)
        // Hands back the scanned serial in arg1, as the scan screen would.
        shadowOf(bind).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("arg1", "BSG000000001"))
        // Lets the result handler fill the field before it is read.
        kit.idle()
        assertEquals("BSG000000001", bind.findViewById<TextInputEditText>(R.id.glucometerId).text.toString())
        kit.click(bind, R.id.bindGlucometer)
        assertTrue(kit.idle { bind.isFinishing })
        // A fresh dashboard reads the binding back from the server.
        val again = dashboard()
        assertTrue(kit.idle { kit.text(again, R.id.glucometerBindInfo) == kit.app.getString(R.string.binded_glucometer) })
        kit.click(again, R.id.glucometerBindInfo)
        val open = kit.nextStarted()
        // Read under the server state's lock, as every access to it in these tests is. single()
        // also fails unless exactly one device was bound.
        val bindTime = synchronized(kit.server.state) { kit.server.state.list("bioDevices").single()["bindTime"].asLong }
        // Both values are cut to whole seconds, so 12345 ms and 12999 ms both give 12. Only the
        // second has to agree.
        assertEquals(bindTime / 1000, open.getLongExtra("arg2", 0) / 1000)
        val info = kit.start<GlucometerInfoActivity>(open)
        assertEquals("BSG000000001", kit.text(info, R.id.glucometerId))
        kit.click(info, R.id.disconnectGlucometer)
        // Unbinding goes through a confirmation alert, which kit.confirmAlert accepts.
        kit.confirmAlert(info)
        assertTrue(kit.idle { info.isFinishing })
        assertTrue(synchronized(kit.server.state) { kit.server.state.list("bioDevices").isEmpty() })
    }

    @Test
    fun bindSendsNothingForAnEmptySerial() {
        // Started with no serial in the field and no scan result.
        val bind = kit.start(BindGlucometerActivity::class.java)
        kit.click(bind, R.id.bindGlucometer)
        // With an empty serial the screen stays open and the server holds no device.
        assertTrue(!bind.isFinishing && synchronized(kit.server.state) { kit.server.state.list("bioDevices").isEmpty() })
    }
}
