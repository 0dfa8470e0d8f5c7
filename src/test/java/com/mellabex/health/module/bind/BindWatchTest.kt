/*
 * Drives BindWatchActivity under Robolectric against a local Server that signInTo starts and signs
 * in before every test, and that tearDown stops afterwards. Each test opens the activity with a
 * user id in the "arg1" extra and then types or scans an IMEI. It then acts on whatever fragment
 * is on top and checks both the screen and the server's state. Requests answer off the main
 * thread, so every check that follows one goes through waitFor, which idles the main looper until
 * the condition holds or five seconds pass. Dialogs are always handled through the last
 * DialogFragment added.
 */
package com.mellabex.health.module.bind

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.module.data.signInTo
import com.mellabex.health.module.device.UserWatchDetailFragment
import com.mellabex.health.module.device.UserWatchResultFragment
import com.mellabex.health.module.scan.ScanQRCodeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.Server
import server.str
import java.time.LocalDate

/** Binding a watch from BindWatchActivity, as its callers start it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BindWatchTest {

    /**
     * A fresh Server for each test: JUnit builds a new instance per test method, so state one test
     * changes never reaches another.
     */
    private val server = Server()
    /**
     * Set by open(); every view lookup below goes through this activity's top fragment, so open()
     * must run first.
     */
    private lateinit var activity: BindWatchActivity

    /**
     * Runs before each test, so the app's base URL points at this test's server and a user is
     * signed in before any activity starts.
     */
    @Before
    fun setUp() = signInTo(server)

    @After
    fun tearDown() = server.stop()

    private fun open(userId: String) {
        // setup() takes the activity through create, start and resume, so its first fragment
        // exists before the test touches views.
        activity = Robolectric.buildActivity(BindWatchActivity::class.java, Intent().putExtra("arg1", userId)).setup().get()
    }

    /**
     * Polls instead of idling once: a server reply reaches the main looper only after some
     * wall-clock time. Each round runs everything posted so far and then sleeps 10 ms. The assert
     * fails the test once the 5-second deadline passes with done() still false.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Every view() lookup resolves ids inside this fragment, so after the screen changes, the same
     * id names a view in the new fragment.
     */
    private val top: Fragment get() = activity.topFragment as Fragment
    private fun <T : View> view(id: Int): T = top.requireView().findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * Null when no toast was shown; when getTextOfLatestToast yields null, the text is read from
     * the toast's own R.id.toastText view instead.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.let {
        ShadowToast.getTextOfLatestToast() ?: it.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
    }
    /**
     * Compares exactly against the latest toast only.
     */
    private fun waitToast(text: String) = waitFor("toast \"$text\"") { toast() == text }

    /**
     * Null when no device in the server's state carries that IMEI.
     */
    private fun device(imei: String) = server.state.devices.firstOrNull { it.str("imei") == imei }
    /**
     * The SOS numbers of user 10002 are held as one string separated by comma and space, e.g.
     * "13900000002, 13900000003"; first() throws if that user has no config entry.
     */
    private fun sos() = server.state.list("userConfigs").first { it.str("uid") == "10002" }.str("sos")
    /**
     * The wearer whose profile the form edits; the !! fails the test if the record is missing.
     */
    private fun wearer() = server.state.user("10002")!!

    /** The dialog on top: optionally types [text] into it, then confirms. */
    private fun confirmDialog(text: String? = null) {
        // Idles first so a dialog opened by the preceding click is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        text?.let { dialog.requireView().findViewById<EditText>(R.id.inputContent).setText(it) }
        dialog.requireView().findViewById<View>(R.id.confirm).performClick()
        // Idles again so the confirm click's callbacks, such as the row update, have run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nextWithImei(imei: String) {
        // The text is set directly, not typed; the next-step click then makes the activity look
        // the IMEI up on the server.
        view<EditText>(R.id.deviceImei).setText(imei)
        click(R.id.nextStep)
    }

    /** The wearer's form for [userId], once the server's profile fills it. */
    private fun toForm(userId: String = "10002", imei: String = "865000000000025") {
        open(userId)
        nextWithImei(imei)
        // Waits on both the fragment type and a non-empty row 0, because the fragment can be on
        // top while its rows are still blank.
        waitFor("the wearer's form") { top is WearerInfoSetFragment && rowText(0).isNotEmpty() }
    }

    private fun row(position: Int, list: Int = R.id.wearerInfoRecyclerView): View {
        waitFor("row $position") { view<RecyclerView>(list).findViewHolderForAdapterPosition(position) != null }
        return view<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * In the tests below, rows 0, 1 and 2 hold the name, the age and the sex.
     */
    private fun rowText(position: Int) = row(position).findViewById<TextView>(R.id.content).text.toString()
    /**
     * Counts adapter items, not laid-out views.
     */
    private fun sosRows() = view<RecyclerView>(R.id.sosContactRecyclerView).adapter!!.itemCount

    /** Types the wearer's phone, asks for the code and types the code the server sent. */
    private fun enterPhoneAndCode(phone: String, code: (String) -> String = { server.state.smsCode(it)!! }) {
        // Row 3 takes the phone through a text dialog; row 4's code button sends the SMS only once
        // a phone is set.
        row(3).performClick(); confirmDialog(phone)
        row(4).findViewById<View>(R.id.getContentAuthCode).performClick()
        // smsCode(phone) stays null until the request reaches the server, so the code can't be
        // read before this wait.
        waitFor("the SMS code") { server.state.smsCode(phone) != null }
        // By default this types the code the server stored; a test passes its own lambda to type a
        // wrong one.
        row(4).performClick(); confirmDialog(code(phone))
        // Confirms row 7's dialog with its preset value, which b3 shows becomes "70.0".
        row(7).performClick(); confirmDialog()
    }

    @Test
    fun b1_b8_ownWatchIsBoundByItsTypedImeiAndTheResultPageCloses() {
        // For 10001 the same IMEI that leads 10002 to the wearer form goes straight to the result
        // page, and the device is recorded with familyUserId 10001.
        open("10001")
        nextWithImei("865000000000025")
        waitFor("the result page") { top is UserWatchResultFragment }
        assertEquals("Bound", view<TextView>(R.id.resultTitle).text)
        assertEquals("10001", device("865000000000025")!!.str("familyUserId"))
        click(R.id.finish)
        // The finish button ends the whole activity, not only the result fragment.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun boundOrUnknownImeiIsRefusedAndNothingIsBound() {
        open("10001")
        // This device already has familyUserId 10002, so the lookup refuses it and the record
        // keeps its owner.
        nextWithImei("865000000000017")
        waitToast("This device is already bound")
        assertEquals("10002", device("865000000000017")!!.str("familyUserId"))
        // An IMEI of the wrong length names no watch: the lookup refuses it with the server's message.
        nextWithImei("86500000000")
        waitToast("no watch with this IMEI")
        assertTrue(top is ImeiInputFragment)
        // Neither attempt adds a device: the count stays at one.
        assertEquals(1, server.state.devices.size)
    }

    @Test
    fun b2_scannedCodeFillsTheImeiAndBinds() {
        open("10001")
        click(R.id.bindWatchByScan)
        // The scan button starts ScanQRCodeActivity for a result and passes the user id on in
        // "arg1".
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanQRCodeActivity::class.java.name, scan.intent.component!!.className)
        assertEquals("10001", scan.intent.getStringExtra("arg1"))
        // Feeds back a result the way the scanner returns it: the IMEI arrives in "arg1" and fills
        // the IMEI field without a next-step click.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("arg1", "865000000000033"))
        assertEquals("865000000000033", view<EditText>(R.id.deviceImei).text.toString())
        click(R.id.nextStep)
        waitFor("the result page") { top is UserWatchResultFragment }
        assertEquals("10001", device("865000000000033")!!.str("familyUserId"))
    }

    @Test
    fun b3_wearerProfileRowsTakeTheEditorsValues() {
        // Removing the birthday before the form loads makes the age row start empty, as checked
        // below.
        wearer().remove("birthday")
        toForm()
        assertEquals("wangfang", rowText(0))
        assertEquals("Female", rowText(2))
        assertEquals("Device number：865000000000025", view<TextView>(R.id.watchBasicInfo).text.toString())
        // The sex dialog is a chooser, so its male option is clicked on the dialog view before
        // confirmDialog presses confirm.
        row(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()
            .findViewById<View>(R.id.male).performClick()
        confirmDialog()
        assertEquals("Male", rowText(2))
        row(7).performClick(); confirmDialog()
        assertEquals("70.0", rowText(7))
        // With no stored birthday the age is empty until the picker sets the birthday.
        assertEquals("", rowText(1))
        // Confirming the picker unchanged sets today's date, so the age worked out from it is 0.
        row(1).performClick(); confirmDialog()
        assertEquals(LocalDate.now().toString(), (top as WearerInfoSetFragment).birthday)
        assertEquals("0", rowText(1))
    }

    @Test
    fun b4_smsCodeGoesToTheWearersPhone() {
        toForm()
        // Asking for a code while row 3 has no phone is refused with a toast.
        row(4).findViewById<View>(R.id.getContentAuthCode).performClick()
        waitToast("Please enter a phone number")
        row(3).performClick(); confirmDialog("13900000009")
        row(4).findViewById<View>(R.id.getContentAuthCode).performClick()
        waitFor("the SMS code") { server.state.smsCode("13900000009") != null }
        waitToast("Verification code sent")
        // After a send the button counts down, starting at "60s".
        waitFor("the countdown") { row(4).findViewById<TextView>(R.id.getContentAuthCode).text.startsWith("60s") }
    }

    @Test
    fun b5_confirmedFamilyBindingRecordsTheWatchAndTheProfile() {
        // Starting with no devices shows that the bind itself creates the device record checked
        // below.
        server.state.devices.clear()
        toForm()
        enterPhoneAndCode("13900000009")
        click(R.id.sureBind)
        waitFor("the result page") { top is UserWatchResultFragment }
        assertEquals("10002", device("865000000000025")!!.str("familyUserId"))
        // sex stays 0, matching the Female the form shows; birthday and m62 are stored as the form
        // held them.
        assertEquals(0, wearer()["sex"].asInt)
        assertEquals("1952-03-02", wearer().str("birthday"))
        assertEquals("13900000009", wearer().str("phone"))
        assertEquals(70.0, wearer()["m62"].asDouble, 0.01)
        // Binding leaves the SOS list unchanged: it is still the single number the server started
        // with.
        assertEquals("13900000002", sos())
    }

    @Test
    fun familyBindingNeedsEveryRowAndTheRightCode() {
        server.state.devices.clear()
        toForm()
        // sureBind with no phone is refused with the phone-number toast.
        click(R.id.sureBind)
        waitToast("Please enter a phone number")
        // Every row is filled but the code is wrong: the server refuses the bind and the form
        // stays on top.
        enterPhoneAndCode("13900000009") { "000000" }
        click(R.id.sureBind)
        waitToast("Binding failed")
        assertTrue(top is WearerInfoSetFragment)
        assertTrue(server.state.devices.isEmpty())
    }

    @Test
    fun b6_sosNumbersAreAddedReplacedAndDeletedForTheWearer() {
        toForm()
        // The SOS list starts with the number the server already holds for 10002.
        assertEquals("13900000002", row(0, R.id.sosContactRecyclerView).findViewById<TextView>(R.id.sosNum).text)
        click(R.id.addSosContact); confirmDialog("13900000003")
        // Each change is saved immediately with no bind step; new numbers are appended in list
        // order.
        waitFor("the added number") { sos() == "13900000002, 13900000003" }
        row(0, R.id.sosContactRecyclerView).performClick(); confirmDialog("13900000004")
        // Editing row 0 replaces that number in place and keeps the order.
        waitFor("the replaced number") { sos() == "13900000004, 13900000003" }
        row(1, R.id.sosContactRecyclerView).findViewById<View>(R.id.sosDelete).performClick(); confirmDialog()
        waitFor("the deletion") { sos() == "13900000004" && sosRows() == 1 }
    }

    @Test
    fun sosRefusesTheWearersOwnNumberDuplicatesAndASixth() {
        // Giving the wearer this phone makes the same number unacceptable as an SOS entry.
        wearer().addProperty("phone", "13900000009")
        toForm()
        click(R.id.addSosContact); confirmDialog("13900000009")
        waitToast("The guardian's own number can't be an SOS number")
        click(R.id.addSosContact); confirmDialog("13900000002")
        waitToast("This SOS number is already in the list")
        // The original number plus 3 to 6 make five; each wait expects n - 1 rows, so n = 6 waits
        // for 5 rows before the next add.
        for (n in 3..6) { click(R.id.addSosContact); confirmDialog("1390000000$n"); waitFor("number $n") { sosRows() == n - 1 } }
        // With five entries the add click itself shows the limit toast, so no dialog is confirmed.
        click(R.id.addSosContact)
        waitToast("At most 5 SOS numbers")
        waitFor("five saved") { sos()!!.split(", ").size == 5 }
    }

    @Test
    fun b7_watchDetailsShowTheModelOfTheTypedImei() {
        toForm()
        click(R.id.watchInfoLayout)
        waitFor("the details") { top is UserWatchDetailFragment }
        // All seven detail rows must be laid out; the model A1000 in row 2 belongs to the IMEI
        // typed on the first page.
        val rows = (0..6).map { row(it, R.id.watchDetailRecyclerView).findViewById<TextView>(R.id.watchDetailContent).text.toString() }
        assertEquals(listOf("Not activated", "A1000", "865000000000025", "Mellabex", "3.1.0"),
            listOf(rows[0], rows[2], rows[3], rows[5], rows[6]))
    }
}
