/*
 * Drives each F-series watch setting through the watch page's menu under Robolectric and checks
 * what reaches the server: the command params recorded for the watch's IMEI, the stored user
 * config of account 10001, or the memo list. Every test starts from wearL18, which puts the watch
 * into the server's device list before the page is opened, and ends with kit.stop(). A test opens
 * a row with open, acts through the tap and pick helpers from WatchPageSteps, then polls with sent
 * or kit.idle, because the page reaches the server off the main thread. Reopening a row builds a
 * new page, which checks that a saved value is read back.
 */
package com.mellabex.health.module.device.l18mf5

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.contrarywind.view.WheelView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.device.UserWatchInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.str
import java.time.Duration

/** The F-series (IBEN-L18) settings, each opened from its row of the watch page's menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FSeriesSettingsTest {

    /**
     * JUnit creates a new test instance for every test method, so each test gets its own kit and
     * server state.
     */
    private val kit = DataTestKit()
    /**
     * Every command lookup filters on this IMEI, and the watch page is opened with it as its
     * second argument.
     */
    private val imei = "865000000000033"

    /** The seed account wears an L18 watch (bound as BindWatchActivity binds it), somewhere in Hangzhou. */
    @Before
    fun wearL18() {
        // The device is added under the state's own lock, the same lock the helpers take when they
        // read the state, so code reading under that lock sees the whole entry.
        synchronized(kit.server.state) { kit.server.state.devices.add(JsonObject().apply {
            addProperty("duid", "d20033"); addProperty("imei", imei); addProperty("familyUserId", "10001")
            addProperty("product", "IBEN-L18"); addProperty("name", "Health Watch L18"); addProperty("type", "watch")
            addProperty("online", 1); addProperty("batteryPower", "80"); addProperty("lat", 30.28); addProperty("lon", 120.16)
        }) }
    }

    @After
    fun tearDown() = kit.stop()

    /**
     * Opens a new watch page for account 10001 on every call and waits for its settings to load,
     * then clicks the row titled [title], so the returned activity has that row's screen on top.
     */
    private fun open(title: Int): UserWatchInfoActivity = kit.watchPage("10001", imei).also { kit.openRow(it, title) }

    /**
     * Null until a [cmd] command has been recorded for the watch; otherwise the params of the
     * newest one.
     */
    private fun params(cmd: String) = kit.lastParams(imei, cmd)

    /**
     * Polls until the newest [cmd] carries exactly [p], in order. With no [p], the command must
     * carry an empty params list, because a missing list gives null and null never equals the
     * empty list.
     */
    private fun sent(cmd: String, vararg p: String) = kit.idle { params(cmd) == p.toList() }

    /**
     * Copied under the lock so that assertions read a snapshot rather than a list the server may
     * still change.
     */
    private fun memos() = synchronized(kit.server.state) { kit.server.state.list("memos").toList() }

    @Test
    fun alarmIsAddedWithItsTypeAndEditingKeepsTheType() {
        val a = open(R.string.alarm_settings)
        kit.tap(a, R.id.appBarRightButton)
        // Child 1 of the day boxes is the day sent as "1" in the second field below; child 0,
        // clicked later, is Sunday.
        a.view<ViewGroup>(R.id.checkBoxLayout).getChildAt(1).performClick()
        // Type index 1 is the drink reminder: it comes back as the row's type label and is sent as
        // 2 in the fourth field.
        kit.tap(a, R.id.typeLayout); kit.pick(a, 1)
        kit.tap(a, R.id.saveSetting)
        // The first field is the 12:30 the form opens with, followed by days "1", the on flag "1"
        // and type "2".
        assertTrue(sent("BP85", "1", "1", "1230,1,1,2"))
        val list = { rows(a.view<RecyclerView>(R.id.alarmClockRecyclerView)) }
        // Saving returns to the list fragment. The list is laid out again on every poll, because
        // RecyclerView rows only exist after layout.
        assertTrue(kit.idle { a.top is JiAiFSeriesAlarmClockListFragment && list().size == 1 })
        val row = list()[0]
        assertEquals("12:30", row.findViewById<TextView>(R.id.time).text.toString())
        assertEquals(kit.app.getString(R.string.drink_remind), row.findViewById<TextView>(R.id.type).text.toString())
        // Editing the days leaves the type as it was; Sunday is sent as 7.
        row.performClick(); kit.settle()
        assertEquals(kit.app.getString(R.string.drink_remind), a.text(R.id.alarmClockType))
        a.view<ViewGroup>(R.id.checkBoxLayout).getChildAt(0).performClick()
        kit.tap(a, R.id.saveSetting)
        // Sunday's 7 goes before the day already chosen, so the days field changes from "1" to
        // "71" while the type stays 2.
        assertTrue(sent("BP85", "1", "1", "1230,71,1,2"))
        val sunday = kit.app.getString(R.string.sunday)
        assertTrue(kit.idle { a.top is JiAiFSeriesAlarmClockListFragment && list()[0].findViewById<TextView>(R.id.repeat).text.contains(sunday) })
        // The row's own toggle saves at once, without the form, and only the third field changes,
        // from 1 to 0.
        list()[0].findViewById<View>(R.id.toggle).performClick()
        assertTrue(sent("BP85", "1", "1", "1230,71,0,2"))
    }

    @Test
    fun addressBookFillsTenSlotsAndShowsWhatTheWatchReports() {
        var a = open(R.string.address_book)
        kit.tap(a, R.id.appBarRightButton)
        // The dialog focuses the name field after 300 ms, before anyone has typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // kit.dialog returns the dialog fragment on top, and its view holds the contact form
        // fields.
        val dialog = kit.dialog(a)!!.requireView()
        dialog.findViewById<EditText>(R.id.name).setText("Anna")
        dialog.findViewById<EditText>(R.id.phone).setText("13900000009")
        // Confirm only adds the contact to the screen's list; nothing is sent until saveSetting is
        // tapped.
        dialog.findViewById<View>(R.id.confirm).performClick(); kit.settle()
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.idle { params("BP14") != null })
        // Ten slots are sent for one contact: the first ends with "|" and the number, and the
        // other nine are empty strings.
        val slots = params("BP14")!!
        assertEquals(10, slots.size)
        assertTrue(slots[0].endsWith("|13900000009") && slots.drop(1).all { it.isEmpty() })
        // A new page reloads the book from the server, so a single row here shows that the saved
        // slots are read back and that empty slots give no row.
        a = open(R.string.address_book)
        val row = rows(a.view(R.id.contactRecyclerView)).single()
        assertEquals("Anna", row.findViewById<TextView>(R.id.contactName).text.toString())
        assertEquals("13900000009", row.findViewById<TextView>(R.id.contactNumber).text.toString())
    }

    @Test
    fun whitelistSwitchOnTheAddressBookRow() {
        val a = kit.watchPage("10001", imei)
        // The switch sits on the menu row itself, so flipping it sends BP84 without opening a
        // screen and also writes white=1 into the account's config.
        kit.menuRow(a, R.string.address_book).findViewById<SwitchMaterial>(R.id.functionToggle).performClick()
        assertTrue(sent("BP84", "1"))
        assertEquals(1, kit.config("10001")["white"].asInt)
    }

    @Test
    fun memoIsAddedSwitchedOffAndSwipeDeleted() {
        val a = open(R.string.event_memo)
        kit.tap(a, R.id.addNewMemo)
        a.view<EditText>(R.id.memoContent).setText("Take the pills")
        // Repeat index 1 is every day, which gives the cron below; the time pickers are left at
        // 12:30.
        kit.tap(a, R.id.repeatSetting); kit.pick(a, 1)
        kit.tap(a, R.id.saveSetting)
        val list = { rows(a.view<RecyclerView>(R.id.memoList)) }
        assertTrue(kit.idle { a.top is FSeriesMemoListFragment && list().size == 1 })
        // A Quartz-style cron with seconds first: second 0, minute 30, hour 12, any day of the
        // month, every month, no fixed weekday.
        assertEquals("0 30 12 * * ?", memos().single().str("cron"))
        val everyDay = kit.app.getString(R.string.everyday)
        assertEquals("${kit.app.getString(R.string.memo_remind_time)}: $everyDay 12:30", list()[0].findViewById<TextView>(R.id.time).text.toString())
        // Switching the memo off keeps it in the server list and only sets its state to "0".
        list()[0].findViewById<View>(R.id.toggle).performClick()
        assertTrue(kit.idle { memos().single().str("state") == "0" })
        // Deleting asks first, so the memo leaves the server and the screen only after the alert
        // is confirmed.
        list()[0].findViewById<View>(R.id.delMemo).performClick()
        kit.confirmAlert(a)
        assertTrue(kit.idle { memos().isEmpty() && list().isEmpty() })
    }

    @Test
    fun aOneOffMemoInThePastAndAFourthMemoAreRefused() {
        var a = open(R.string.event_memo)
        kit.tap(a, R.id.addNewMemo)
        // Once, today at 00:00: already past.
        a.view<EditText>(R.id.memoContent).setText("Call Mum")
        a.view<WheelView>(R.id.hourPicker).currentItem = 0
        a.view<WheelView>(R.id.minutePicker).currentItem = 0
        // The form keeps its default once-only repeat, so a time earlier than now is refused with
        // a toast and nothing is stored.
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.waitToast(R.string.memo_remind_time_invalid))
        assertTrue(memos().isEmpty())
        synchronized(kit.server.state) {
            // Three memos on a weekly cron are seeded straight into the server, each owned by
            // account 10001 and bound to this IMEI.
            repeat(3) { i -> kit.server.state.list("memos").add(JsonObject().apply {
                addProperty("duid", "m$i"); addProperty("createUserUid", "10001"); addProperty("imei", imei)
                addProperty("content", "Memo $i"); addProperty("cron", "0 0 8 ? * 2,4"); addProperty("state", 1)
            }) }
        }
        // A new page is needed because the memo list is fetched when the screen opens.
        a = open(R.string.event_memo)
        assertTrue(kit.idle { rows(a.view(R.id.memoList)).size == 3 })
        // With three memos the limit is reached: the add tap only shows a toast, and the list
        // stays on top instead of the form.
        kit.tap(a, R.id.addNewMemo)
        assertTrue(kit.waitToast(R.string.memo_count_limit))
        assertTrue(a.top is FSeriesMemoListFragment)
    }

    @Test
    fun footprintMapShowsTodaysPlacesAndLocatesNow() {
        val a = open(R.string.check_foot_print)
        // itemCount is read from the adapter rather than from laid-out rows, so every place of the
        // day counts even when it is off screen.
        assertTrue(kit.idle { (a.view<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) == 3 })
        kit.tap(a, R.id.locateNow)
        assertTrue(kit.waitToast(R.string.locate_device_successful))
        // Only the presence of a BP16 command for this IMEI is checked, not its params.
        assertTrue(kit.commands(imei).any { it.str("cmd") == "BP16" })
    }

    @Test
    fun locationUploadSendsTheSwitchAndLocateNowCanBeCancelled() {
        var a = open(R.string.locate_setting)
        assertFalse(a.view<SwitchMaterial>(R.id.locationSwitch).isChecked)
        // The switch starts off, and one tap turns it on; that is the final "1" in BP34.
        kit.tap(a, R.id.locationSwitch)
        kit.tap(a, R.id.saveSetting)
        assertTrue(sent("BP34", "8", "1800", "1"))
        a = open(R.string.locate_setting)
        assertTrue(a.view<SwitchMaterial>(R.id.locationSwitch).isChecked)
        kit.tap(a, R.id.locateNow)
        assertTrue(kit.waitToast(R.string.locate_device_successful))
        // Cancelled at once: the wait ends with no answer shown.
        ShadowToast.reset()
        // performClick without settle leaves the progress dialog's wait pending, so the dialog can
        // be cancelled before any answer arrives.
        a.view<View>(R.id.locateNow).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionProgress).performClick()
        // idleFor keeps settling for up to 1500 ms; a false result means no toast appeared in that
        // time.
        assertFalse(kit.idleFor(1500) { toast() != null })
    }

    @Test
    fun temperatureIntervalAlertsAndMeasureNow() {
        val a = open(R.string.temperature_menu)
        // The switch goes on, then reset restores the default range of 37.2 high and 32.0 low and
        // an interval of 10; saving sends the switch as "1" and the interval as "10".
        kit.tap(a, R.id.functionToggle)
        kit.tap(a, R.id.reset)
        kit.tap(a, R.id.saveSetting)
        assertTrue(sent("BP87", "1", "10"))
        // The config is polled for twMax rather than read straight after the command has been
        // seen.
        assertTrue(kit.idle { kit.config("10001").has("twMax") })
        assertEquals(37.2, kit.config("10001")["twMax"].asDouble, 0.01)
        assertEquals(32.0, kit.config("10001")["twMin"].asDouble, 0.01)
        val b = open(R.string.temperature_menu)
        assertEquals("10", b.text(R.id.intervalTime))
        kit.tap(b, R.id.measureNow)
        assertTrue(sent("BPXT"))
        assertTrue(kit.waitToast(R.string.com_response_tip_measure))
    }

    @Test
    fun spo2LowAlertAndMeasureNow() {
        val a = open(R.string.spo2h_alert_setting)
        // Reset alone sets the low alert to 95. No switch is touched, and only the config is
        // checked here, not a command.
        kit.tap(a, R.id.reset)
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.idle { kit.config("10001").has("spo2Min") })
        assertEquals(95.0, kit.config("10001")["spo2Min"].asDouble, 0.01)
        val b = open(R.string.spo2h_alert_setting)
        kit.tap(b, R.id.measureNow)
        assertTrue(sent("BPXZ"))
    }

    @Test
    fun heartRateAndBloodPressureFrequencyLimitsAndMeasureNow() {
        val a = open(R.string.hr_and_bp_frequency)
        kit.tap(a, R.id.functionToggle)
        kit.tap(a, R.id.reset)
        kit.tap(a, R.id.saveSetting)
        assertTrue(sent("BP86", "1", "10"))
        assertTrue(kit.idle { kit.config("10001").has("sbpMax") })
        val config = kit.config("10001")
        // Reset fills all four values at once: heart rate high and low, the systolic high, and
        // bldstart 600. They are compared as one list, so a mismatch shows every value.
        assertEquals(listOf(130, 45, 135, 600), listOf("heartMax", "heartMin", "sbpMax", "bldstart").map { config[it].asInt })
        val b = open(R.string.hr_and_bp_frequency)
        assertTrue(b.view<SwitchMaterial>(R.id.functionToggle).isChecked)
        kit.tap(b, R.id.measureNow)
        assertTrue(sent("BPXY"))
    }

    @Test
    fun atrialFibrillationMeasuring() {
        val a = open(R.string.atrial_fibrillation_measure_setting)
        kit.tap(a, R.id.functionToggle)
        kit.tap(a, R.id.saveSetting)
        // With the switch on and the default interval, "1" and "30" are sent, and a new page reads
        // the 30 back into intervalTime.
        assertTrue(sent("BP60", "1", "30"))
        assertEquals("30", open(R.string.atrial_fibrillation_measure_setting).text(R.id.intervalTime))
    }

    @Test
    fun sleepWindowAndItsAllowedHours() {
        val a = open(R.string.sleep_time)
        assertEquals("23:00", a.text(R.id.startSleepTime))
        assertEquals("08:00", a.text(R.id.endSleepTime))
        // 20:00 is before 21:00, 11:30 after 10:59: both are refused and the labels stay.
        val sleep = a.top as JiAiFSeriesSleepTimeFragment
        sleep.startCal.set(java.util.Calendar.HOUR_OF_DAY, 20)
        kit.tap(a, R.id.startSleepTime); confirmPicker(a)
        assertTrue(kit.waitToast(R.string.sleep_time_period))
        // Only the hour is changed, so the end keeps the minutes it already had.
        sleep.endCal.set(java.util.Calendar.HOUR_OF_DAY, 11)
        kit.tap(a, R.id.endSleepTime); confirmPicker(a)
        assertTrue(kit.waitToast(R.string.sleep_up_period))
        assertEquals("23:00", a.text(R.id.startSleepTime))
        assertEquals("08:00", a.text(R.id.endSleepTime))
        // The record switch goes on, and the window is the unchanged default, sent as start and
        // end in HHmm joined by "@".
        kit.tap(a, R.id.sleepRecordToggle)
        kit.tap(a, R.id.saveSetting)
        assertTrue(sent("BP96", "1", "2300@0800"))
        assertTrue(open(R.string.sleep_time).view<SwitchMaterial>(R.id.sleepRecordToggle).isChecked)
    }

    /**
     * Waits for the picker dialog, confirms whatever it holds, then runs the main-thread work that
     * follows. The idle result is not checked, so a dialog that never appears fails at the !!
     * instead.
     */
    private fun confirmPicker(a: UserWatchInfoActivity) {
        kit.idle { kit.dialog(a) != null }
        kit.dialog(a)!!.requireView().findViewById<View>(R.id.confirm).performClick()
        kit.settle()
    }

    @Test
    fun sosNumbersAreCheckedThenSent() {
        val a = open(R.string.sos_help)
        // A three-digit first number fails the check, which names the first field and blocks the
        // send entirely.
        a.view<EditText>(R.id.firstPhoneNum).setText("123")
        a.view<EditText>(R.id.thirdPhoneNum).setText("13900000003")
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.waitToast(R.string.first_num_incorrect))
        assertNull(params("BP12"))
        a.view<EditText>(R.id.firstPhoneNum).setText("13900000002")
        kit.tap(a, R.id.saveSetting)
        // Numbers are sent by position: the empty second field goes out as an empty string, which
        // keeps the third number in third place.
        assertTrue(sent("BP12", "13900000002", "", "13900000003"))
        assertEquals("13900000003", open(R.string.sos_help).text(R.id.thirdPhoneNum))
    }

    @Test
    fun restartAndRemoteShutdownAfterConfirming() {
        // Both commands are sent from the same page: restart keeps the page open, while a
        // confirmed remote shutdown finishes the activity.
        val a = kit.watchPage("10001", imei)
        kit.openRow(a, R.string.restart_device)
        kit.confirmAlert(a)
        assertTrue(sent("BP18"))
        kit.openRow(a, R.string.remote_shut_down)
        kit.confirmAlert(a)
        assertTrue(sent("BP31"))
        assertTrue(kit.idle { a.isFinishing })
    }
}
