/*
 * Walks the settings menu of member 10001's own watch, opening each row's screen, changing values
 * through its dialogs, and checking both the commands recorded in the server state and the stored
 * user config. Before each test, setUp binds the watch and seeds a config row with an empty sos.
 * openRow starts UserWatchInfoActivity on its first call and on later calls clicks menu rows once
 * the menu fragment is back on top. Waits poll the main looper in 100 ms steps, with an 8 s
 * wall-clock limit, because replies arrive asynchronously. Failure tests remove the device from
 * the state so that commands are refused, then check the failure toast and that the cached value
 * did not change.
 */
package com.mellabex.health.module.device.mf2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.contrarywind.view.WheelView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.device.MF2_IMEI
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.device.UserWatchInfoFragment
import com.mellabex.health.module.device.bindMf2
import com.mellabex.health.view.RulerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.str
import java.time.Duration

/** The MF2 settings menu of your own watch, each row's screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MF2SettingsTest {

    /**
     * One kit per test instance, stopped in tearDown.
     */
    private val kit = DataTestKit()
    private val state get() = kit.server.state
    /**
     * Assigned by openRow's first call or by a test directly; reading it before that throws.
     */
    private lateinit var activity: UserWatchInfoActivity

    @Before
    fun setUp() {
        // The config row with sos "" is what the refused SOS test expects to stay unchanged.
        bindMf2(state, "10001")
        synchronized(state) { state.list("userConfigs").add(JsonObject().apply { addProperty("uid", "10001"); addProperty("sos", "") }) }
    }

    @After
    fun tearDown() = kit.stop()

    /**
     * Checks the condition before each round, so a condition that already holds returns at once.
     * Each round advances the main looper clock by 100 ms and sleeps 10 ms of real time so other
     * threads can answer. The test fails, naming what, once 8 s of wall-clock time have passed.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * view, click and text all search the top fragment's view, so they work only after that
     * fragment has created one.
     */
    private val top: Fragment get() = activity.topFragment as Fragment
    private fun <T : View> view(id: Int): T = top.requireView().findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Some toasts carry a custom view and no text, so the text is then read from its toastText
     * view; the result is null when no toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.let {
        ShadowToast.getTextOfLatestToast() ?: it.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
    }
    /**
     * setUp always adds the row, so this returns the stored object, and addProperty on it changes
     * the config that screens read later.
     */
    private fun config() = synchronized(state) { state.list("userConfigs").firstOrNull { it.str("uid") == "10001" } ?: JsonObject() }
    private fun commands(cmd: String) = synchronized(state) { state.list("deviceCommands").filter { it.str("cmd") == cmd } }
    /**
     * Takes the last value of key from the userConfig in the bodies of that command's records;
     * records without a userConfig are skipped, and the result is null if none was sent.
     */
    private fun sent(cmd: String, key: String): String? =
        commands(cmd).mapNotNull { it["body"].asJsonObject["userConfig"]?.asJsonObject?.str(key) }.lastOrNull()

    /** Opens your own MF2 watch page (as the device list starts it) and the menu row [label]. */
    private fun openRow(label: Int, screen: Boolean = true) {
        // Started only once, so later calls reuse the same activity and its cached settings.
        if (!::activity.isInitialized) {
            activity = kit.start(Intent(kit.app, UserWatchInfoActivity::class.java).putExtra("arg1", "10001").putExtra("arg2", MF2_IMEI))
        }
        // Waiting for the menu fragment also covers the pop back after a save.
        waitFor("the menu") { top is UserWatchInfoFragment && menuRow(label) != null }
        menuRow(label)!!.performClick()
        // Rows that only show a confirm alert pass screen = false, because no new fragment
        // appears.
        if (screen) waitFor("the screen") { top !is UserWatchInfoFragment && top.view != null }
    }

    /**
     * Searches only the list's laid-out children; the tall h2000dp qualifier lets every menu row
     * be laid out. Returns null until the list exists.
     */
    private fun menuRow(label: Int): View? {
        val list = activity.findViewById<RecyclerView>(R.id.watchFunRecyclerView) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.functionName)?.text == activity.getString(label) }
    }

    private fun dialogView(): View {
        waitFor("the dialog") { kit.dialog(activity)?.view != null }
        // The contact dialog focuses its name field 300 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return kit.dialog(activity)!!.requireView()
    }

    /** Sets the ruler dialog to [value] and confirms. */
    private fun rulerDialog(value: Float) {
        // The screen may clamp the value: in the upload-interval test, 1000 becomes 480.
        dialogView().findViewById<RulerView>(R.id.rulerView).setValue(value)
        dialogView().findViewById<View>(R.id.confirm).performClick()
        kit.idle()
    }

    /** Adds an SOS number through the screen's add dialog. */
    private fun addSosNumber(name: String, phone: String) {
        // Opens the add dialog; the name and phone are typed into it, and it is confirmed before
        // the list updates.
        click(R.id.appBarRightButton)
        dialogView().findViewById<EditText>(R.id.name).setText(name)
        dialogView().findViewById<EditText>(R.id.phone).setText(phone)
        dialogView().findViewById<View>(R.id.confirm).performClick()
        kit.idle()
    }

    /** The watch is unbound elsewhere meanwhile, so the stand-in refuses its commands. */
    private fun unbindElsewhere() = synchronized(state) { state.devices.removeIf { it.str("imei") == MF2_IMEI } }

    /** Picks row [index] of the fall-sensitivity dialog. */
    private fun pickSensitivity(index: Int) {
        click(R.id.fallSensitiveLayout)
        // Waits for more than two level rows before clicking the one at index.
        dialogView().findViewById<RecyclerView>(R.id.dialogRecyclerView).let { waitFor("levels") { it.childCount > 2 }; it.getChildAt(index).performClick() }
    }

    /** The open interval screen after the watch was unbound elsewhere: an hour is refused, the screen stays and [cached] keeps the saved interval. */
    private fun intervalRefusedAfterUnbinding(cached: () -> Int?) {
        // Reads the cached value before unbinding, so that it can be compared after the refused
        // save.
        val saved = cached()
        unbindElsewhere()
        click(R.id.remindIntervalLayout)
        rulerDialog(60f)
        click(R.id.saveSetting)
        // A refused save leaves the screen open instead of popping back to the menu.
        waitFor("the failure") { toast() == activity.getString(R.string.set_failed) }
        assertTrue(top !is UserWatchInfoFragment)
        assertEquals(saved, cached())
    }

    private fun saveAndWait(cmd: String, key: String, value: String) {
        click(R.id.saveSetting)
        // Waits both for the sent value and for the return to the menu; the screen pops only after
        // the save succeeds.
        waitFor("$cmd $key=$value") { sent(cmd, key) == value && top is UserWatchInfoFragment }
    }

    @Test
    fun m1_alarmIsSentAndReadBackFromTheSetting() {
        openRow(R.string.alarm_settings)
        click(R.id.appBarRightButton)
        // Wheel items 7 and 30 give the 0730 inside the expected remind2 value.
        dialogView().findViewById<WheelView>(R.id.hourPicker).currentItem = 7
        dialogView().findViewById<WheelView>(R.id.minutePicker).currentItem = 30
        (dialogView().findViewById<ViewGroup>(R.id.checkBoxLayout).getChildAt(0) as CheckBox).isChecked = true
        // The dialog's own save adds the alarm to the list; the screen's save then sends it.
        dialogView().findViewById<View>(R.id.saveSetting).performClick()
        saveAndWait("BP85", "remind2", "1,1,0730,1,1,1")
        assertEquals("1,1,0730,1,1,1", config().str("remind2"))
        openRow(R.string.alarm_settings)
        // Reopening the screen reads the alarm back from the saved setting.
        waitFor("the alarm") { view<RecyclerView>(R.id.recyclerView).getChildAt(0)?.findViewById<TextView>(R.id.time)?.text == "07:30" }
    }

    @Test
    fun everydayAndOnceAlarmsAreSent() {
        openRow(R.string.alarm_settings)
        for (choice in listOf(R.id.everyday, R.id.once)) {
            click(R.id.appBarRightButton)
            dialogView().findViewById<View>(choice).performClick()
            dialogView().findViewById<View>(R.id.saveSetting).performClick()
            kit.idle()
        }
        // Two alarms with the dialog's default time are joined by "@" into a single remind2 value.
        saveAndWait("BP85", "remind2", "1,2,1212,1234567,1,1@1212,,1,1")
    }

    @Test
    fun sixthAlarmIsRefused() {
        // Preloads five alarms, 0701 to 0705 joined by "@", into the stored config before the
        // screen reads it.
        config().addProperty("remind2", "1,5," + (1..5).joinToString("@") { "070$it,1,1,1" })
        openRow(R.string.alarm_settings)
        waitFor("five alarms") { view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 5 }
        click(R.id.appBarRightButton)
        // With five alarms listed, the add button shows this toast instead of a dialog.
        waitFor("the refusal") { toast() == "At most 5 alarms" }
    }

    @Test
    fun m2_footprintOfTheDayWithDayPickingAndLocateNow() {
        openRow(R.string.check_foot_print)
        val list = { view<RecyclerView>(R.id.recyclerView).adapter!!.itemCount }
        waitFor("today's points") { list() == 3 }
        // The title is formatted with "Mine" on one's own watch.
        assertEquals(activity.getString(R.string.some_one_foot_print).format("Mine"), text(R.id.appBarTitle))
        click(R.id.previousDate)
        // Yesterday has one point, and locating now is hidden on a past day.
        waitFor("yesterday's point") { list() == 1 && !view<View>(R.id.locateNow).isShown }
        click(R.id.nextDate)
        waitFor("today again") { list() == 3 }
        click(R.id.locateNow)
        waitFor("the fix") { toast() == "Watch located" }
        // Locating now sends exactly one BP50 command.
        assertEquals(1, commands("BP50").size)
    }

    @Test
    fun m3_addressBookWithSosFlagIsSentAndReadBack() {
        openRow(R.string.address_book)
        click(R.id.collapseAppBarRightButton)
        dialogView().findViewById<EditText>(R.id.name).setText("Ann")
        dialogView().findViewById<EditText>(R.id.phone).setText("13900000005")
        dialogView().findViewById<SwitchMaterial>(R.id.sosFlag).isChecked = true
        dialogView().findViewById<View>(R.id.confirm).performClick()
        click(R.id.saveSetting)
        waitFor("BP14") { commands("BP14").isNotEmpty() && top is UserWatchInfoFragment }
        val phl = commands("BP14").last()["body"].asJsonObject["userConfig"].asJsonObject["phlList"].asJsonArray
        assertEquals(1, phl.size())
        // The entry starts with the phone number and ends with ",1" because the SOS flag is on.
        assertTrue(phl[0].asString.startsWith("13900000005,") && phl[0].asString.endsWith(",1"))
        openRow(R.string.address_book)
        waitFor("the contact") { view<RecyclerView>(R.id.contactList).getChildAt(0)?.findViewById<TextView>(R.id.contactName)?.text == "Ann" }
    }

    @Test
    fun m4_uploadIntervalIsClampedToTheRulerAndReadBackUnderOneName() {
        openRow(R.string.data_upload_interval_setting)
        click(R.id.remindIntervalLayout)
        rulerDialog(1000f)
        // The ruler clamps 1000 to 480, and the screen shows that value.
        assertEquals("480", text(R.id.intervalTime))
        // 28800 = 480 × 60: the shown value is sent multiplied by 60.
        saveAndWait("BP88", "bldstart", "28800")
        openRow(R.string.data_upload_interval_setting)
        assertEquals("480", text(R.id.intervalTime))
        intervalRefusedAfterUnbinding { activity.mf2Setting?.bldstart }
    }

    @Test
    fun m5_locationIntervalNeedsTheSwitchAndLocateNowIsSent() {
        openRow(R.string.locate_setting)
        // The location switch starts off; turning it on asks for confirmation first.
        assertTrue(!view<SwitchMaterial>(R.id.locationSwitch).isChecked)
        click(R.id.locationSwitch)
        dialogView().findViewById<View>(R.id.confirm).performClick()
        view<RulerView>(R.id.intervalRulerView).setValue(60f)
        click(R.id.locateNow)
        waitFor("BP50") { commands("BP50").isNotEmpty() }
        // Ruler value 60 is sent as 60 × 60 = 3600.
        saveAndWait("BP34", "location", "3600")
    }

    /** A measuring screen: interval on, saved as [key] with [cmd]; measure now sends [measureCmd]. */
    private fun measureJob(label: Int, cmd: String, key: String, measureCmd: String) {
        openRow(label)
        // Clicks only when the toggle is off, because clicking an on toggle would turn it off.
        if (!view<SwitchMaterial>(R.id.functionToggle).isChecked) click(R.id.functionToggle)
        click(R.id.remindIntervalLayout)
        rulerDialog(30f)
        click(R.id.measureNow)
        waitFor(measureCmd) { commands(measureCmd).isNotEmpty() }
        // Ruler value 30 is sent as 30 × 60 = 1800.
        saveAndWait(cmd, key, "1800")
    }

    @Test
    fun m6_temperatureIntervalAlertRangeAndMeasureNow() {
        openRow(R.string.temp_measure_alert_setting)
        view<RulerView>(R.id.highValueRulerView).setValue(38f)
        // Reset is clicked after the high ruler is set and before the low one.
        click(R.id.reset)
        view<RulerView>(R.id.lowValueRulerView).setValue(20f)
        click(R.id.saveSetting)
        // The saved range is 37.2 and 28.0, not the 38 and 20 set on the rulers, and reopening the
        // screen shows the same pair.
        waitFor("the range") { config()["twMin"]?.asDouble == 28.0 && top is UserWatchInfoFragment }
        assertEquals("37.2", config().str("twMax"))
        measureJob(R.string.temp_measure_alert_setting, "BP87", "wdstart", "BPXT")
        openRow(R.string.temp_measure_alert_setting)
        assertEquals("37.2" to "28.0", text(R.id.highAlertValue) to text(R.id.lowAlertValue))
    }

    @Test
    fun m7_heartRateIntervalAlertRangeAndMeasureNow() {
        measureJob(R.string.hr_measure_alert_setting, "BP89", "hrtstart", "BPXL")
        openRow(R.string.hr_measure_alert_setting)
        view<RulerView>(R.id.highValueRulerView).setValue(150f)
        click(R.id.saveSetting)
        // The high alert is stored as heartMax in the config; the interval save before it sends
        // BP89.
        waitFor("the high alert") { config()["heartMax"]?.asInt == 150 }
    }

    @Test
    fun m8_spo2IntervalLowAlertAndMeasureNow() {
        openRow(R.string.spo2h_measure_alert_setting)
        view<RulerView>(R.id.alertRulerView).setValue(92f)
        click(R.id.saveSetting)
        // The low SpO2 alert is both sent with BP86 and stored in the config.
        waitFor("the low alert") { sent("BP86", "spo2Min") == "92" && config()["spo2Min"]?.asDouble == 92.0 }
        measureJob(R.string.spo2h_measure_alert_setting, "BP86", "oxstart", "BPXZ")
    }

    @Test
    fun m9_ppgIntervalAndMeasureNow() {
        measureJob(R.string.ppg_measure_setting, "BP90", "ppgstart", "BP49")
        openRow(R.string.ppg_measure_setting)
        // The PPG screen refuses an interval change after unbinding, like the upload-interval
        // screen.
        intervalRefusedAfterUnbinding { activity.mf2Setting?.ppgstart }
    }

    @Test
    fun m10_hrvIntervalAndMeasureNow() = measureJob(R.string.hrv_measure_setting, "BP90", "hrvstart", "BP48")

    @Test
    fun m11_sosNumbersUpToThreeAreSentAndReadBack() {
        openRow(R.string.sos_help)
        for (n in 1..3) addSosNumber("S$n", "1390000001$n")
        // a fourth tap on add is refused (at most three numbers)
        click(R.id.appBarRightButton)
        assertEquals(3, view<RecyclerView>(R.id.contactList).adapter!!.itemCount)
        // The three numbers are sent in the order added, joined by commas.
        saveAndWait("BP12", "sos", "13900000011,13900000012,13900000013")
        openRow(R.string.sos_help)
        waitFor("the numbers") { view<RecyclerView>(R.id.contactList).adapter!!.itemCount == 3 }
    }

    @Test
    fun sosNumbersTheWatchRefusesAreNotReportedSaved() {
        openRow(R.string.sos_help)
        addSosNumber("S1", "13900000011")
        unbindElsewhere()
        click(R.id.saveSetting)
        waitFor("the failure") { toast() == activity.getString(R.string.set_failed) }
        // The SOS screen stays on top, and the cached sos keeps the empty value from setUp.
        assertTrue(top is MF2SOSSetFragment)
        assertEquals("", activity.mf2Setting?.sos)
    }

    @Test
    fun m12_deviceCommandsAreSentAfterConfirming() {
        for ((label, cmd) in listOf(R.string.find_device to "BP53", R.string.restart to "BP52",
                R.string.factory_reset to "BP54", R.string.remote_shut_down to "BP51")) {
            openRow(label, screen = false)
            kit.confirmAlert(activity)
            // singleOrNull requires each command to be recorded exactly once, addressed to the
            // watch's imei.
            waitFor(cmd) { commands(cmd).singleOrNull()?.str("imei") == MF2_IMEI && toast() == "Command sent" }
        }
    }

    @Test
    fun commandTheServerRefusesIsReportedAsFailed() {
        // Starts the activity first so that the menu row exists before every device is cleared;
        // openRow then reuses the activity.
        activity = kit.start(Intent(kit.app, UserWatchInfoActivity::class.java).putExtra("arg1", "10001").putExtra("arg2", MF2_IMEI))
        waitFor("the menu") { menuRow(R.string.find_device) != null }
        synchronized(state) { state.devices.clear() }
        openRow(R.string.find_device, screen = false)
        kit.confirmAlert(activity)
        waitFor("the failure") { toast() == "Setting failed" }
        // The refused command is not recorded at all.
        assertTrue(commands("BP53").isEmpty())
    }

    @Test
    fun a1_a2_alertsGoToTheOwnConfigAndTheFallAlertToTheWatch() {
        // Sets heartSwitch to 1 in the stored config, so that the first toggle turns it off.
        config().addProperty("heartSwitch", 1)
        openRow(R.string.alert_setting)
        val rows = view<RecyclerView>(R.id.alertRecyclerView)
        waitFor("the rows") { rows.childCount == 6 }
        rows.getChildAt(0).findViewById<SwitchMaterial>(R.id.functionToggle).performClick()
        // On one's own watch the alert switch is written to the user's own config.
        waitFor("the heart switch") { config()["heartSwitch"].asInt == 0 }
        rows.getChildAt(5).findViewById<SwitchMaterial>(R.id.functionToggle).performClick()
        // The sixth row, the fall alert, is sent to the watch with BP76.
        waitFor("the fall alert") { sent("BP76", "fallDown") == "1" }
        pickSensitivity(2)
        // Row index 2 is level 3, sent as fallSensitive and shown in the level text.
        waitFor("the sensitivity") { sent("BP76", "fallSensitive") == "3" && text(R.id.level) == "3" }
        // level 1 is refused and 3 stays shown
        unbindElsewhere()
        pickSensitivity(0)
        waitFor("the failure") { toast() == activity.getString(R.string.set_failed) }
        assertEquals("3", text(R.id.level))
    }

    @Test
    fun a1_alertsOfSomeoneElsesWatchGoToTheFamilyRelation() {
        synchronized(state) { state.devices.clear() }
        // Binds the watch to 10002 instead, so the activity opened for 10002 without an imei shows
        // another member's watch.
        bindMf2(state, "10002")
        activity = kit.start(Intent(kit.app, UserWatchInfoActivity::class.java).putExtra("arg1", "10002"))
        openRow(R.string.alert_setting)
        val rows = view<RecyclerView>(R.id.alertRecyclerView)
        waitFor("the rows") { rows.childCount == 6 }
        rows.getChildAt(0).findViewById<SwitchMaterial>(R.id.functionToggle).performClick()
        waitFor("the relation's switch") {
            // For another member's watch, the alert switch is written to the family relation for
            // 10002, not to a user config.
            synchronized(state) { state.relations.first { it.str("familyUserId") == "10002" }["heartSwitch"].asInt == 0 }
        }
    }
}
