/*
 * Robolectric tests drive UserWatchInfoActivity for the account's own watch (10001) and a family
 * member's watch (10002) through DataTestKit's server. setUp binds an MF2 watch to 10001 and gives
 * 10002 a phone number. Each test then opens the page, clicks menu rows or entries, and checks the
 * started activities, toasts and server state. The page swaps fragments as flows go on, so lookups
 * always go through the current top fragment. waitFor advances the main looper's clock until a
 * condition holds. Server state is read only under its lock, through the small helpers.
 */
package com.mellabex.health.module.device

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.device.mf2.MF2FootPrintMapFragment
import com.mellabex.health.module.fence.FenceSettingActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.mine.UserInfoActivity
import com.mellabex.health.module.scan.ScanQRCodeActivity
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
import org.robolectric.shadows.ShadowToast
import server.State
import server.str
import java.time.Duration

/**
 * This IMEI is bound to 10001 in setUp and passed as arg2 by the tests that open the own watch.
 */
const val MF2_IMEI = "865000000000041"

/** Binds the stock MF2 watch to [uid] in the stand-in, with a last position and empty watch settings. */
fun bindMf2(state: State, uid: String) = synchronized(state) {
    // Any device already bound to uid is removed first, so the user ends up with exactly this
    // watch.
    state.devices.removeIf { it.str("familyUserId") == uid }
    state.devices.add(JsonObject().apply {
        addProperty("duid", "d-mf2"); addProperty("imei", MF2_IMEI); addProperty("familyUserId", uid)
        addProperty("product", "IBEN-MF2"); addProperty("type", "watch"); addProperty("online", 1)
        addProperty("batteryPower", "80"); addProperty("lat", 30.27); addProperty("lon", 120.15)
        addProperty("updateTime", "2026-01-01 08:00:00")
    })
}

/** The watch page and its fragments as UserWatchInfoActivity's callers start it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class UserWatchInfoTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own kit and server state.
     */
    private val kit = DataTestKit()
    private val state get() = kit.server.state
    private lateinit var activity: UserWatchInfoActivity

    @Before
    fun setUp() {
        bindMf2(state, "10001")
        // This number is what the code page shows and the key under which the sent SMS code is
        // looked up.
        synchronized(state) { state.user("10002")!!.addProperty("phone", "13900000002") }
    }

    @After
    fun tearDown() = kit.stop()

    /**
     * arg1 is the user and arg2 the IMEI, sent only when given. The member is opened without one,
     * so its watch is found from the family info.
     */
    private fun open(uid: String, imei: String? = null) {
        val intent = Intent(kit.app, UserWatchInfoActivity::class.java).putExtra("arg1", uid)
        imei?.let { intent.putExtra("arg2", it) }
        activity = kit.start(intent)
        // The wait lasts until the watch name and at least one menu row are shown, so menu lookups
        // made straight after open find their rows.
        waitFor("the watch") { text(R.id.watchName).isNotEmpty() && rows().isNotEmpty() }
    }

    /** Runs the main looper, its clock too (the watch commands wait 1.2 s), until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // The 8 s limit is wall-clock time, not looper time.
        val deadline = System.currentTimeMillis() + 8000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // Each pass moves the paused main looper's clock 100 ms, so a post delayed 1.2 s runs
            // after about 12 passes. The short sleep gives other threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
    /**
     * topFragment changes as the page moves to the code, result or map fragment, so view and text
     * always read from the current one.
     */
    private val top: Fragment get() = activity.topFragment as Fragment
    private fun <T : View> view(id: Int): T = top.requireView().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun toast(): String? = ShadowToast.getLatestToast()?.let {
        // When the shadow holds no text for the toast, the toastText label of the toast's custom
        // view is read instead.
        ShadowToast.getTextOfLatestToast() ?: it.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
    }

    /** The menu rows (not the group headers) by their label. */
    private fun rows(): Map<String, View> {
        // A missing list gives an empty map, so open keeps waiting.
        val list = activity.findViewById<RecyclerView>(R.id.watchFunRecyclerView) ?: return emptyMap()
        // Only attached children are read, which is why the class runs on a 2000 dp tall screen
        // with room for every row. Rows with the same label collapse into one entry.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .mapNotNull { v -> v.findViewById<TextView>(R.id.functionName)?.let { it.text.toString() to v } }.toMap()
    }

    /**
     * getValue throws if no row carries that label.
     */
    private fun row(label: Int) = rows().getValue(activity.getString(label))
    private fun relation(member: String) = synchronized(state) {
        // Relations are looked up as stored under account 10001.
        state.relations.firstOrNull { it.str("mainUserId") == "10001" && it.str("familyUserId") == member }
    }
    private fun watchOf(uid: String) = synchronized(state) { state.devices.firstOrNull { it.str("familyUserId") == uid }?.str("imei") }
    /**
     * The list is copied under the lock so that checks never see it change while they iterate.
     */
    private fun commands() = synchronized(state) { state.list("deviceCommands").toList() }

    private fun typeIntoDialog(text: String) {
        // The wait lasts until the dialog's view exists, so the text field can be found.
        waitFor("the dialog") { kit.dialog(activity)?.view != null }
        kit.dialog(activity)!!.requireView().findViewById<EditText>(R.id.inputContent).setText(text)
        kit.confirmAlert(activity)
    }

    private fun pickInList(position: Int) {
        // A missing dialog or list counts as 0 children, so the wait ends once the item at
        // position exists.
        waitFor("the list") { kit.dialog(activity)?.view?.findViewById<RecyclerView>(R.id.dialogRecyclerView)?.childCount ?: 0 > position }
        kit.dialog(activity)!!.requireView().findViewById<RecyclerView>(R.id.dialogRecyclerView).getChildAt(position).performClick()
        kit.idle()
    }

    @Test
    fun d1_ownWatchShowsItsModelStateAndTheMf2Menu() {
        open("10001", MF2_IMEI)
        assertEquals("Health Watch MF2", text(R.id.watchName))
        assertTrue(text(R.id.watchImei).endsWith(MF2_IMEI))
        assertFalse(view<View>(R.id.appBarRightText).isShown)
        assertEquals(activity.getString(R.string.my_health_watch), text(R.id.appBarTitle))
        // The MF2 menu has 17 rows, one of them "SOS numbers".
        assertEquals(17, rows().size)
        assertTrue(rows().containsKey("SOS numbers"))
    }

    @Test
    fun d1_memberWatchComesFromTheFamilyInfoWithItsOwnMenu() {
        open("10002")
        assertEquals("Health Watch MF3", text(R.id.watchName))
        // The IMEI was not passed, so it comes from the member's family info.
        assertEquals("865000000000017", activity.imei)
        // Only a member's page shows the right app-bar text; d5 clicks it to remove the member.
        assertTrue(view<View>(R.id.appBarRightText).isShown)
        assertEquals(6, rows().size)
    }

    @Test
    fun d2_d3_memberIsRenamedAndGetsARelationFromTheDictionary() {
        open("10002")
        view<View>(R.id.nickNameLayout).performClick()
        typeIntoDialog("Grandma")
        // Both the stored relation and the label must show the new name before the test goes on.
        waitFor("the rename") { relation("10002")!!.str("nickName") == "Grandma" && text(R.id.nickName) == "Grandma" }
        view<View>(R.id.relationLayout).performClick()
        pickInList(0)
        // Item 0 of the relation dictionary is "Father", and setting it keeps the nickname.
        waitFor("the relation") { relation("10002")!!.str("relation") == "Father" && text(R.id.relation) == "Father" }
        assertEquals("Grandma", relation("10002")!!.str("nickName"))
        // Reopening the page shows that the name is read back from the server.
        open("10002")
        assertEquals("Grandma", text(R.id.nickName))
        assertTrue(text(R.id.appBarTitle).contains("Grandma"))
    }

    @Test
    fun ownRelationCannotBeChanged() {
        open("10001")
        view<View>(R.id.relationLayout).performClick()
        waitFor("the toast") { toast() == "You cannot change your own relation" }
        // The own relation stays "Me" after the refusal.
        assertEquals("Me", relation("10001")!!.str("relation"))
    }

    @Test
    fun d4_d10_profileFenceAndMedicationEntriesOpenTheirScreens() {
        open("10002")
        view<View>(R.id.userInfoEntrance).performClick()
        // Each entry opens its screen for the member, passed as arg1.
        kit.nextStarted().let {
            assertEquals(UserInfoActivity::class.java.name, it.component!!.className)
            assertEquals("10002", it.getStringExtra("arg1"))
        }
        row(R.string.fence_setting).performClick()
        kit.nextStarted().let {
            assertEquals(FenceSettingActivity::class.java.name, it.component!!.className)
            assertEquals("10002", it.getStringExtra("arg1"))
        }
        row(R.string.remind_take_medicine_set).performClick()
        assertEquals(ShowWebActivity::class.java.name, kit.nextStarted().component!!.className)
    }

    @Test
    fun d5_removedMemberLeavesTheFamily() {
        open("10002")
        view<View>(R.id.appBarRightText).performClick()
        kit.confirmAlert(activity)
        // The member's relation is removed and the page finishes.
        waitFor("the removal") { relation("10002") == null && activity.isFinishing }
    }

    @Test
    fun d6_ownWatchIsReplacedByTheScannedOne() {
        open("10001", MF2_IMEI)
        view<View>(R.id.changeWatch).performClick()
        kit.confirmAlert(activity)
        // The scanner is started for a result. The test delivers a new IMEI as its arg1 itself,
        // because Robolectric runs no scanner.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanQRCodeActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("arg1", "865000000000058"))
        // The own watch is replaced at once, with no code page before the result.
        waitFor("the result page") { top is UserWatchResultFragment }
        assertEquals("865000000000058", watchOf("10001"))
    }

    /** The member's code page: asks for the code, types [code] (the one sent when null) and goes on. */
    private fun enterCode(code: String? = null) {
        waitFor("the code page") { top is UserWatchUnbindFragment }
        // The phone from setUp is filled in already.
        assertEquals("13900000002", text(R.id.phoneInput))
        view<View>(R.id.getAuthCode).performClick()
        // The code sent to the phone is read back from the server state.
        waitFor("the SMS code") { state.smsCode("13900000002") != null }
        view<EditText>(R.id.authCodeInput).setText(code ?: state.smsCode("13900000002"))
        view<View>(R.id.nextStep).performClick()
    }

    @Test
    fun d7_memberWatchIsReplacedWithTheSmsCode() {
        open("10002")
        view<View>(R.id.changeWatch).performClick()
        kit.confirmAlert(activity)
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("arg1", "865000000000058"))
        // A member's watch is replaced only after the code page.
        enterCode()
        waitFor("the result page") { top is UserWatchResultFragment }
        assertEquals("865000000000058", watchOf("10002"))
    }

    @Test
    fun d8_ownWatchIsUnbound() {
        open("10001", MF2_IMEI)
        view<View>(R.id.unbindWatch).performClick()
        kit.confirmAlert(activity)
        waitFor("the result page") { top is UserWatchResultFragment }
        assertNull(watchOf("10001"))
    }

    @Test
    fun d9_memberWatchIsUnboundOnlyWithTheRightCode() {
        open("10002")
        view<View>(R.id.unbindWatch).performClick()
        kit.confirmAlert(activity)
        // "000000" is refused, and the member keeps its watch.
        enterCode("000000")
        waitFor("the refusal") { toast() == "wrong verification code" }
        assertEquals("865000000000017", watchOf("10002"))
        // The same page is retried with the code actually sent.
        view<EditText>(R.id.authCodeInput).setText(state.smsCode("13900000002"))
        view<View>(R.id.nextStep).performClick()
        waitFor("the result page") { top is UserWatchResultFragment }
        assertNull(watchOf("10002"))
    }

    @Test
    fun l18WhitelistRestartAndLocateGoToTheWatch() {
        // 10001's device is given this IMEI before the page opens, so the page and its commands
        // use it.
        synchronized(state) { state.devices.first { it.str("familyUserId") == "10001" }.addProperty("imei", "865000000000033") }
        open("10001", "865000000000033")
        row(R.string.address_book).findViewById<SwitchMaterial>(R.id.functionToggle).performClick()
        waitFor("the whitelist command") { commands().any { it.str("cmd") == "BP84" } }
        // After the toggle, the command's first parameter is "1".
        assertEquals("1", commands().first { it.str("cmd") == "BP84" }["body"].asJsonObject["params"].asJsonArray[0].asString)
        row(R.string.restart_device).performClick()
        kit.confirmAlert(activity)
        // The restart command is sent to this watch's IMEI.
        waitFor("the restart command") { commands().any { it.str("cmd") == "BP18" && it.str("imei") == "865000000000033" } }
        // The L18 footprint is the MF2 map, locating with the L18 command.
        row(R.string.check_foot_print).performClick()
        waitFor("the map") { top is MF2FootPrintMapFragment && top.view != null }
        // The map's locate button sends its own command to the watch.
        view<View>(R.id.locateNow).performClick()
        waitFor("the locate command") { commands().any { it.str("cmd") == "BP16" } }
    }
}
