/*
 * Tests the blood pressure screens for member 10002: the dashboard, manual input, the day list and
 * day chart, paged history, rating statistics behind a benefit, and binding a 4G monitor through
 * Bio4GDeviceActivity. Readings come from the server's seed or from addReadings, which stamps them
 * from today's local midnight. Every step that triggers requests is followed by a kit.idle wait
 * before views are read. Binding and unbinding are checked both on screen and in the server's
 * bioDevices list.
 */
package com.mellabex.health.module.data.bloodPressure

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.data.bloodPressure.bioDevice.Bio4GDeviceActivity
import com.mellabex.health.module.scan.ScanBioQrCodeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class BloodPressureTest {

    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("BloodPressure")). */
    private fun dashboard(): BloodPressureDataSummaryXtActivity =
        kit.start(Intent(kit.app, BloodPressureDataSummaryXtActivity::class.java))

    /**
     * Checks only the view's own visibility flag, not whether its parents are shown.
     */
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Timestamps start at local midnight today and step one minute each: for a count of 3 they are
     * midnight, +60000 and +120000 ms.
     */
    private fun addReadings(count: Int, sys: Int, dia: Int) {
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        repeat(count) { i -> kit.addReading("t$i", "bp", today + i * 60_000L, sys, dia) }
    }

    @Test
    fun dashboardStepsBackToADayWithReadingsAndItsRatings() {
        val a = dashboard()
        // Today starts with no reading, so the empty item shows.
        assertTrue(visible(a, R.id.bpEmptyItem))
        kit.click(a, R.id.previousDate)
        assertTrue(kit.idle { visible(a, R.id.bpSubModuleCard) })
        // yesterday: 128/82 and 152/95; the latest one is shown, one of the two is grade 1
        assertTrue(kit.text(a, R.id.sBp).startsWith("152"))
        assertTrue(kit.text(a, R.id.headAbnormalCount).contains("1"))
        assertTrue(kit.text(a, R.id.headNormalCount).contains("2"))
        assertTrue(kit.text(a, R.id.systolic).startsWith("130"))
        // Selecting tab 3 dims next-date to 0.5 alpha and shows the year chart in place of the day
        // chart.
        a.findViewById<TabLayout>(R.id.dateTabLayout).run { selectTab(getTabAt(3)) }
        assertTrue(kit.idle { a.findViewById<View>(R.id.nextDate).alpha == 0.5f })
        assertTrue(visible(a, R.id.bpYearChart) && !visible(a, R.id.bpDayChart))
    }

    @Test
    fun readingEnteredByHandShowsInDashboardAndHistory() {
        val a = dashboard()
        kit.click(a, R.id.headChartCenterButton)
        val input = kit.start<InputBloodPressureActivity>(kit.nextStarted())
        kit.click(input, R.id.commit)
        assertTrue(kit.idle { input.isFinishing })
        val saved = kit.readings("bp").last()
        // Committing the defaults saves 120/80 with measureMode 2.
        assertEquals(listOf(120.0, 80.0, 2.0), listOf("value1", "value2", "measureMode").map { saved[it].asDouble })
        val again = dashboard()
        assertTrue(kit.idle { kit.text(again, R.id.sBp).startsWith("120") })
        kit.click(again, R.id.bpHisInfo1)
        val his = kit.start<BloodPressureHisActivity>(kit.nextStarted())
        val list = his.findViewById<RecyclerView>(R.id.bpHisRecyclerView)
        assertTrue(kit.idle { (list.adapter?.itemCount ?: 0) > 0 })
        // Laid out by hand into 1000×4000 so the child rows exist.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.hisSBp).text.toString() }
        assertTrue(rows.contains("120"))
    }

    @Test
    fun daysWithReadingsListOpensThatDaysChart() {
        addReadings(1, 135, 88)
        // One reading at today's midnight makes today the list's last row.
        val chart = kit.openTodayFromDayList<BloodPressureDailyDataListActivity, BloodPressureDailyDataActivity>(dashboard())
        assertTrue(kit.idle { kit.text(chart, R.id.bpInfo).contains("135") })
    }

    @Test
    fun dayListOfAMemberWithoutReadingsShowsTheEmptyState() {
        // Switches the viewed member from the kit's 10002 to 10001, who has no readings, before
        // the screen starts.
        com.mellabex.health.mmkv.UserConfigMMKV.setCurrentFamilyId("10001")
        val days = kit.start(BloodPressureDailyDataListActivity::class.java)
        assertTrue(kit.idle { days.findViewById<View>(R.id.emptyText)?.isShown == true })
    }

    @Test
    fun historyShowsTheFirstPageOfTheMonth() {
        // 55 readings today, but the history loads a first page of 50, so the count stops at 50.
        addReadings(55, 118, 76)
        val his = kit.start(BloodPressureHisActivity::class.java)
        val list = his.findViewById<RecyclerView>(R.id.bpHisRecyclerView)
        assertTrue(kit.idle { list.adapter?.itemCount == 50 })
    }

    @Test
    fun ratingStatisticsNeedTheMemberBenefitThenCountThePeriod() {
        val a = dashboard()
        // Steps back to the day holding the two readings the statistics count.
        kit.click(a, R.id.previousDate)
        val detail = kit.openBehindBenefit<BloodPressureRagingDetailActivity>(a, R.id.bpLatestInfoLayout, 33)
        val normal = detail.findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter!!
        val abnormal = detail.findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter!!
        // header + source subtitle + one row each: 128/82 normal, 152/95 grade 1
        assertTrue(kit.idle { normal.itemCount == 3 && abnormal.itemCount == 3 })
    }

    @Test
    fun monitorIsBoundFromAScannedSerialThenShownAndUnbound() {
        val a = dashboard()
        assertEquals(kit.app.getString(R.string.bind_bp_monitor), kit.text(a, R.id.headEvaluateButton))
        kit.click(a, R.id.headEvaluateButton)
        val host = kit.start<Bio4GDeviceActivity>(kit.nextStarted())
        // The scan button is the TextInputLayout's end icon, found by its Material id.
        host.findViewById<TextInputLayout>(R.id.inputLayout).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val scan = kit.nextStarted()
        assertEquals(ScanBioQrCodeActivity::class.java.name, scan.component!!.className)
        // The scanner's result carries the serial in "arg1", which fills the serial field.
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("arg1", "BP4G00000002"))
        kit.idle()
        assertEquals("BP4G00000002", host.findViewById<TextInputEditText>(R.id.bioDeviceSn).text.toString())
        kit.click(host, R.id.bind)
        // After a successful bind the host shows a layout with bioBpDeviceSN, so the wait looks
        // for that view.
        assertTrue(kit.idle { host.findViewById<View>(R.id.bioBpDeviceSN) != null })
        assertEquals("BP4G00000002", kit.text(host, R.id.bioBpDeviceSN))
        // A new dashboard shows the bound state while the host stays open for the unbind.
        val again = dashboard()
        assertTrue(kit.idle { kit.text(again, R.id.headEvaluateButton) == kit.app.getString(R.string.binded_bp_monitor) })
        kit.click(host, R.id.disconnect)
        kit.confirmAlert(host)
        assertTrue(kit.idle { host.isFinishing })
        assertTrue(synchronized(kit.server.state) { kit.server.state.list("bioDevices").isEmpty() })
    }

    @Test
    fun bindRefusesAnEmptyOrUnknownSerial() {
        val host = kit.start<Bio4GDeviceActivity>(Intent(kit.app, Bio4GDeviceActivity::class.java).putExtra("arg2", 2))
        // Binds once with an empty field and then with an unknown serial; neither attempt stores a
        // device.
        kit.click(host, R.id.bind)
        host.findViewById<TextInputEditText>(R.id.bioDeviceSn).setText("XX-UNKNOWN")
        kit.click(host, R.id.bind)
        // The serial field still exists, so the host never left its input layout.
        assertFalse(host.findViewById<View>(R.id.bioDeviceSn) == null)
        assertTrue(synchronized(kit.server.state) { kit.server.state.list("bioDevices").isEmpty() })
    }
}
