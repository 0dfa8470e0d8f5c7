/*
 * Checks the monthly report calendar. The test adds a report for today to the server, counts the
 * member's reports that fall in the current month, and expects the list to show that many. Tapping
 * the first row must open the member's web report, and tapping the date must open the month
 * picker.
 */
package com.mellabex.health.module.home.main

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.haibin.calendarview.CalendarView
import com.mellabex.health.R
import com.mellabex.health.common.MonthPickerDialogFragment
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.h5.ShowWebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.str
import java.time.LocalDate

/** The health-analysis calendar (J12) as the home tab's history entry opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HealthHistoryTest {

    private val kit = DataTestKit("10002")

    @After
    fun tearDown() = kit.stop()

    @Test
    fun reportDaysOfTheMonthAreMarkedAndOpenTheirReport() {
        val today = LocalDate.now()
        // Adding and reading under the lock keeps server threads from seeing the list mid-change.
        val days = synchronized(kit.server.state) {
            kit.server.state.list("dailyReports").add(JsonObject().apply {
                addProperty("familyUserId", "10002"); addProperty("daysAgo", 0); addProperty("status", 3)
            })
            kit.server.state.list("dailyReports").filter { it.str("familyUserId") == "10002" }
                .map { today.minusDays(it["daysAgo"].asLong) }.filter { it.withDayOfMonth(1) == today.withDayOfMonth(1) }
        }
        // "arg1" carries the member id whose reports are shown.
        val activity = kit.start<HealthHistoryActivity>(Intent(kit.app, HealthHistoryActivity::class.java).putExtra("arg1", "10002"))
        val list = activity.findViewById<RecyclerView>(R.id.healthHisRecyclerView)
        assertTrue(kit.idle { list.adapter!!.itemCount == days.size })
        val calendar = activity.findViewById<CalendarView>(R.id.calendarView)
        // Today has a report, so the selected day carries its status as the mark.
        assertEquals("3", calendar.selectedCalendar.scheme)

        assertTrue(kit.idle { list.findViewHolderForAdapterPosition(0) != null })
        // The row click must start ShowWebActivity with a URL in "arg1" that carries the member
        // id.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = kit.nextStarted()
        assertEquals(ShowWebActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("arg1")!!.contains("familyUserId=10002"))

        activity.findViewById<TextView>(R.id.date).performClick()
        assertTrue(kit.idle { kit.dialog(activity) is MonthPickerDialogFragment })
    }
}
