/*
 * Drives the MF3 watch settings screens of family member 10002 from the watch page and checks what
 * each save sends and stores. Each test opens a screen with open, changes it with the kit's tap
 * and pick helpers, saves it, and then waits until the command log for the watch's IMEI shows the
 * expected value. The sent and interval helpers read the newest matching command. The relation
 * helper and the kit's config read the stored results, and reopening a screen checks that the
 * saved value is shown again. All helpers share the one kit, which is stopped after every test.
 */
package com.mellabex.health.module.device.mf3

import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.device.l18mf5.commands
import com.mellabex.health.module.device.l18mf5.config
import com.mellabex.health.module.device.l18mf5.openRow
import com.mellabex.health.module.device.l18mf5.pick
import com.mellabex.health.module.device.l18mf5.tap
import com.mellabex.health.module.device.l18mf5.text
import com.mellabex.health.module.device.l18mf5.toast
import com.mellabex.health.module.device.l18mf5.top
import com.mellabex.health.module.device.l18mf5.view
import com.mellabex.health.module.device.l18mf5.watchPage
import com.mellabex.health.view.RulerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.str

/** The MF3 (IBEN-A1000) settings of the family member's watch, opened from the watch page's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MF3SettingsTest {

    private val kit = DataTestKit()
    /**
     * Every command lookup filters by this IMEI, and the refusal test removes the device with it,
     * so it has to be the watch shown on member 10002's page.
     */
    private val imei = "865000000000017"

    @After
    fun tearDown() = kit.stop()

    /** The member's watch page, as the home page opens it (HomeFragment: arg1 only). */
    private fun open(title: Int): UserWatchInfoActivity = kit.watchPage("10002").also { kit.openRow(it, title) }

    /** The data of the last MF3 command of [type]. */
    private fun sent(type: String): JsonObject? = kit.commands(imei).lastOrNull { it.str("cmd") == type }
        ?.getAsJsonObject("body")?.getAsJsonObject("dataJson")?.getAsJsonObject("data")

    /**
     * Reads configs.<name>.interval of the newest measuring-frequency command and gives null when
     * no such command was sent or the name is absent. Heart rate is stored under upHeartRate and
     * SpO2 under upBO.
     */
    private fun interval(name: String) = sent("deviceMeasuringFrequency")?.getAsJsonObject("configs")
        ?.getAsJsonObject(name)?.get("interval")?.asInt

    /**
     * Reads under the state's lock, as the tests do wherever they touch server state. first throws
     * NoSuchElementException if no relation joins 10001 to 10002.
     */
    private fun relation() = synchronized(kit.server.state) {
        kit.server.state.relations.first { it.str("mainUserId") == "10001" && it.str("familyUserId") == "10002" }
    }

    /**
     * Builds the label the interval field shows; for example, 30 gives "30" followed by the minute
     * string.
     */
    private fun minutes(n: Int) = "$n${kit.app.getString(R.string.minute)}"

    @Test
    fun locationIntervalOfOneOrTwoHoursOrOff() {
        // The location screen starts switched off at one hour. Picker index 1 is two hours, sent
        // as intervalTime 7200 (2 × 3600 seconds), and switching off again sends 0.
        var a = open(R.string.locate_setting)
        assertFalse(a.view<SwitchMaterial>(R.id.locationSwitch).isChecked)
        assertEquals(kit.app.getString(R.string.one_hour), a.text(R.id.locationInterval))
        kit.tap(a, R.id.locationSwitch)
        kit.tap(a, R.id.locateIntervalLayout); kit.pick(a, 1)
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.idle { sent("locationInterval")?.get("intervalTime")?.asInt == 7200 })
        // Reopening checks that the saved switch and interval are read back, not only sent.
        a = open(R.string.locate_setting)
        assertTrue(a.view<SwitchMaterial>(R.id.locationSwitch).isChecked)
        assertEquals(kit.app.getString(R.string.two_hour), a.text(R.id.locationInterval))
        kit.tap(a, R.id.locationSwitch)
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.idle { sent("locationInterval")?.get("intervalTime")?.asInt == 0 })
    }

    @Test
    fun heartRateIntervalLimitsAndTheMembersAlertSwitch() {
        // The member's alert switch starts on and is turned off here. Picker index 2 selects 30
        // minutes, which the label must show before saving.
        val a = open(R.string.hr_measure_alert_setting)
        assertTrue(a.view<SwitchMaterial>(R.id.alertSwitch).isChecked)
        kit.tap(a, R.id.alertSwitch)
        kit.tap(a, R.id.intervalLayout); kit.pick(a, 2)
        assertEquals(minutes(30), a.text(R.id.intervalTime))
        // The ruler is left as it is, and its current value is captured so the saved heartMax can
        // be compared with what the screen showed.
        val high = a.view<RulerView>(R.id.hrHighRulerView).currentValue.toInt()
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.idle { interval("upHeartRate") == 30 })
        // A family member's switch is kept on the relation, the limits in the member's config.
        assertEquals(0, relation()["heartSwitch"].asInt)
        assertEquals(high, kit.config("10002")["heartMax"].asInt)
        assertEquals(minutes(30), open(R.string.hr_measure_alert_setting).text(R.id.intervalTime))
    }

    @Test
    fun spo2IntervalLowAlertAndSwitch() {
        // Same flow for SpO2: index 4 gives 120 minutes, the switch lands on the relation as
        // spo2Switch, and the low limit lands in the member's config as spo2Min.
        val a = open(R.string.spo2h_measure_alert_setting)
        kit.tap(a, R.id.alertSwitch)
        kit.tap(a, R.id.intervalLayout); kit.pick(a, 4)
        val low = a.view<RulerView>(R.id.spo2hLowRulerView).currentValue.toInt()
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.idle { interval("upBO") == 120 })
        assertEquals(0, relation()["spo2Switch"].asInt)
        assertEquals(low, kit.config("10002")["spo2Min"].asInt)
        assertEquals(minutes(120), open(R.string.spo2h_measure_alert_setting).text(R.id.intervalTime))
    }

    /** The watch was unbound meanwhile: the command is refused, the error shown, and the screen stays for a retry. */
    @Test
    fun aRefusedCommandKeepsTheScreenOpen() {
        val a = open(R.string.spo2h_measure_alert_setting)
        // Removing the watch's device record under the lock makes the server refuse the save that
        // follows.
        synchronized(kit.server.state) { kit.server.state.devices.removeIf { it.str("imei") == imei } }
        kit.tap(a, R.id.saveSetting)
        assertTrue(kit.idle { toast() != null })
        assertTrue(a.top is MF3Spo2hSetFragment)
        // A null here shows that no measuring-frequency command was logged for the IMEI at all.
        assertEquals(null, sent("deviceMeasuringFrequency"))
    }
}
