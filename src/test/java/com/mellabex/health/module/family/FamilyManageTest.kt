/*
 * Exercises the family screens against a local Server: listing, adding, editing, deleting and
 * linking members, the ten-member limit, and the row buttons that start other screens. Each test
 * signs in, opens FamilyManageActivity with an action in arg1, and drives whichever fragment is on
 * top through view, click and type. The screens load and save asynchronously, so waitFor and row
 * keep idling the main looper until the list or the server state reaches the expected shape.
 * Results are checked on screen and in server.state.relations, where the signed-in user 10001 is
 * the mainUserId.
 */
package com.mellabex.health.module.family

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.data.signInTo
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.device.UserWatchResultFragment
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.module.home.main.HealthHistoryActivity
import com.mellabex.health.module.home.mine.UserInfoActivity
import com.mellabex.health.module.scan.ScanQRCodeActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The family screens as the home and Me tabs open them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FamilyManageTest {

    private val server = Server()
    /**
     * Set by open; every helper that reads top or the fragment manager needs open to have run
     * first.
     */
    private lateinit var activity: FamilyManageActivity

    @Before
    fun setUp() = signInTo(server)

    @After
    fun tearDown() = server.stop()

    /**
     * setup drives the activity to resumed, so its first fragment is attached when open returns.
     */
    private fun open(action: Int) {
        activity = Robolectric.buildActivity(FamilyManageActivity::class.java, Intent().putExtra("arg1", action))
            .setup().get()
    }

    /**
     * Polls for up to five seconds, idling the main looper and sleeping 10 ms each round so server
     * replies from other threads can arrive. On timeout the message carries the toast count, the
     * last toast, the member count and the top fragment, to show where the flow stopped.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out waiting for $what (toasts: ${ShadowToast.shownToastCount()} ${toast()} ${members().size} $top)", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The cast throws unless topFragment is a Fragment. view searches only the top fragment's
     * views, so an id resolves on the current screen.
     */
    private val top: Fragment get() = activity.topFragment as Fragment
    private fun <T : View> view(id: Int): T = top.requireView().findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    /**
     * Uses the toast's plain text when it has one, otherwise the toastText view of a custom toast.
     * Returns null when no toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.let {
        ShadowToast.getTextOfLatestToast() ?: it.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
    }

    /**
     * Keeps the server's list order, so members().last() is the most recently added relation.
     */
    private fun members(): List<JsonObject> = server.state.relations.filter { it.str("mainUserId") == "10001" }
    private fun member(uid: String) = members().first { it.str("familyUserId") == uid }

    /** The list's row at [position] once the list shows [count] rows. */
    private fun row(position: Int, count: Int = members().size): View {
        // The default count ties the list to the server: it waits until the adapter shows as many
        // rows as 10001 has relations, and then until the holder at position is laid out.
        waitFor("the list") { top is FamilyListFragment && view<RecyclerView>(R.id.familyRecyclerView).adapter!!.itemCount == count }
        val list = view<RecyclerView>(R.id.familyRecyclerView)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Idling first lets a dialog shown by the last click attach; the newest DialogFragment is the
     * one confirmed.
     */
    private fun confirmDialog() {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        dialog.requireView().findViewById<View>(R.id.confirm).performClick()
    }

    /** The relation picker, with the choices the server gives. */
    private fun pickRelation(relation: String) {
        click(R.id.familyRelation)
        // The choices arrive from the server, so it waits for the radio group to fill before
        // clicking the button whose text matches exactly.
        waitFor("relations") { top is FamilyTypeListDialogFragment && view<RadioGroup>(R.id.familyTypeRadioGroup).childCount > 0 }
        view<RadioGroup>(R.id.familyTypeRadioGroup).children.map { it as RadioButton }
            .first { it.text == relation }.performClick()
        // The app bar text confirms the pick and returns to the edit form, where the chosen
        // relation must now show.
        click(R.id.appBarRightText)
        assertTrue(top is FamilyBasicEditFragment)
        assertEquals(relation, view<TextView>(R.id.familyRelation).text.toString())
    }

    /**
     * Writes relations straight into server state, with ids x0, x1, … and orders rising from 2, so
     * the screen picks them up on its next load.
     */
    private fun addMembers(count: Int) = repeat(count) { i ->
        server.state.relations.add(JsonObject().apply {
            addProperty("mainUserId", "10001"); addProperty("familyUserId", "x$i")
            addProperty("nickName", "Member $i"); addProperty("relation", "Other"); addProperty("orders", 2 + i)
        })
    }

    @Test
    fun listShowsTheFamily() {
        // The signed-in user is row 0, labelled Me, with no edit button; member 10002, Mum,
        // follows as Mother.
        open(FamilyManageActivity.ACTION_SHOW)
        assertEquals("Me", row(0).findViewById<TextView>(R.id.familyTitle).text)
        assertEquals("Li Ming", row(0).findViewById<TextView>(R.id.familyName).text)
        assertEquals("Mother", row(1).findViewById<TextView>(R.id.familyTitle).text)
        assertEquals("Mum", row(1).findViewById<TextView>(R.id.familyName).text)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.editFamily).visibility)
    }

    @Test
    fun addedMemberIsListedHereAndForTheRestOfTheApp() {
        open(FamilyManageActivity.ACTION_SHOW)
        // Waiting for the two seeded rows makes sure the list has loaded before the add button is
        // pressed.
        row(1)
        click(R.id.appBarRightButton)
        type(R.id.familyName, "Dad")
        pickRelation("Father")
        click(R.id.commit)
        // row(2, 3) waits for a third row, so the new member must come back from the server.
        assertEquals("Dad", row(2, 3).findViewById<TextView>(R.id.familyName).text)
        assertEquals("Father", members().last().str("relation"))
        // Reloading the family list and idling lets liveFamilyList, the copy the rest of the app
        // reads, show the new member after the seeded two.
        runBlocking { UserConfigMMKV.loadFamilyList() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Li Ming", "Mum", "Dad"), UserConfigMMKV.liveFamilyList.value!!.map { it.nickName })
    }

    @Test
    fun addNeedsNameAndRelation() {
        open(FamilyManageActivity.ACTION_ADD)
        // The nickname is checked before the relation, and neither failed commit adds a relation.
        click(R.id.commit)
        assertEquals("Please enter the member's nickname", toast())
        type(R.id.familyName, "Dad")
        click(R.id.commit)
        assertEquals("Please select a relation", toast())
        assertEquals(2, members().size)
    }

    @Test
    fun editChangesNameAndRelation() {
        open(FamilyManageActivity.ACTION_SHOW)
        row(1).findViewById<View>(R.id.editFamily).performClick()
        assertEquals("Mum", view<EditText>(R.id.familyName).text.toString())
        type(R.id.familyName, "Grandma")
        pickRelation("Grandparent")
        click(R.id.commit)
        // The wait ends only once row 1 shows the new name after the list reloads.
        waitFor("the new name") { row(1).findViewById<TextView>(R.id.familyName).text == "Grandma" }
        assertEquals("Grandparent", member("10002").str("relation"))
    }

    @Test
    fun swipeDeleteRemovesTheRightRowsAndFallsBackToSelf() {
        // Two added members make four rows. Selecting 10002 beforehand lets the test see the
        // selection fall back to 10001 when that member is deleted.
        addMembers(2)
        UserConfigMMKV.currentFamilyId = "10002"
        open(FamilyManageActivity.ACTION_SHOW)
        row(1, 4).findViewById<View>(R.id.delFamily).performClick()
        confirmDialog()
        waitFor("the removal") { view<RecyclerView>(R.id.familyRecyclerView).adapter!!.itemCount == 3 }
        assertEquals("10001", UserConfigMMKV.selectedFamilyId)
        // The row that moved up deletes its own member, not the one below it.
        row(1, 3).findViewById<View>(R.id.delFamily).performClick()
        confirmDialog()
        waitFor("the second removal") { members().size == 2 }
        // After the first removal the list is 10001, x0, x1, so deleting row 1 must remove x0 and
        // leave 10001 and x1.
        assertEquals(listOf("10001", "x1"), members().map { it.str("familyUserId") })
    }

    @Test
    fun editScreenDeletes() {
        open(FamilyManageActivity.ACTION_SHOW)
        // The app bar text on the edit screen deletes the member; row(0, 1) then waits for the
        // list to come back with only the user's own row.
        row(1).findViewById<View>(R.id.editFamily).performClick()
        click(R.id.appBarRightText)
        confirmDialog()
        row(0, 1)
        assertEquals(listOf("10001"), members().map { it.str("familyUserId") })
    }

    @Test
    fun eleventhMemberIsRefused() {
        // Eight added members plus the two seeded ones make ten, the limit, so both adding and
        // connecting are refused and the count stays at ten.
        addMembers(8)
        open(FamilyManageActivity.ACTION_SHOW)
        row(9, 10)
        click(R.id.appBarRightButton)
        assertEquals("A family has at most 10 members", toast())
        click(R.id.bindFamily)
        assertTrue(top is FamilyListFragment)
        assertEquals(10, members().size)
    }

    /**
     * Requests a code for 13800000003, waits until the server has stored it, and then types
     * whatever the given mapping turns it into.
     */
    private fun connect(code: (String) -> String) {
        open(FamilyManageActivity.ACTION_SHOW)
        row(1)
        click(R.id.bindFamily)
        type(R.id.familyPhone, "13800000003")
        click(R.id.getAuthCode)
        waitFor("the code") { server.state.smsCode("13800000003") != null }
        type(R.id.familyAuthCode, code(server.state.smsCode("13800000003")!!))
        click(R.id.commit)
    }

    @Test
    fun linkAnExistingAccount() {
        // The identity mapping sends the real code. The linked account is 10003, which the form
        // then names and relates.
        connect { it }
        waitFor("the member form") { top is FamilyBasicEditFragment }
        type(R.id.familyName, "Brother")
        pickRelation("Other")
        click(R.id.commit)
        waitFor("the success page") { top is UserWatchResultFragment }
        assertEquals("Other", member("10003").str("relation"))
        // Going back from the success page returns to the list, which must now show the third row.
        activity.onBackPressedSupport()
        assertEquals("Brother", row(2, 3).findViewById<TextView>(R.id.familyName).text)
    }

    @Test
    fun wrongSmsCodeIsRefused() {
        // Maps the real code to a different one: 000000 becomes 111111 and anything else becomes
        // 000000, so the typed code never matches.
        connect { if (it == "000000") "111111" else "000000" }
        waitFor("the refusal") { toast() == "Wrong verification code" }
        // The connect screen stays on top and no relation is added.
        assertTrue(top is FamilyConnectFragment)
        assertEquals(2, members().size)
    }

    @Test
    fun rowActionsOpenTheMembersScreens() {
        // Gives member 10002 a phone number before the screen loads its rows.
        server.state.user("10002")!!.addProperty("phone", "13900000002")
        open(FamilyManageActivity.ACTION_SHOW)
        // nextStartedActivity hands out started intents one at a time in order, so each opened
        // call reads the intent its own click started.
        val app = shadowOf(activity as Activity)
        fun opened(id: Int, position: Int = 1): Intent {
            row(position).findViewById<View>(id).performClick()
            return app.nextStartedActivity
        }
        val profile = opened(R.id.familyInfoLayout)
        assertEquals(UserInfoActivity::class.java.name, profile.component!!.className)
        assertEquals("10002", profile.getStringExtra("arg1"))
        assertEquals(HealthHistoryActivity::class.java.name, opened(R.id.checkAnalyze).component!!.className)
        val watch = opened(R.id.checkWatch)
        assertEquals(UserWatchInfoActivity::class.java.name, watch.component!!.className)
        assertEquals("10002", watch.getStringExtra("arg1"))
        val vip = opened(R.id.openMemberTip)
        assertEquals(ShowRechargeActivity::class.java.name, vip.component!!.className)
        assertTrue(vip.getStringExtra("arg1")!!.endsWith("familyUserId=10002"))
        // The own row has no watch: bind one by scanning, then the scanned IMEI goes to binding.
        assertFalse(row(0).findViewById<View>(R.id.checkWatch).isShown)
        val scan = opened(R.id.familyBindWatch, 0)
        assertEquals(ScanQRCodeActivity::class.java.name, scan.component!!.className)
        // receiveResult delivers the scan screen's answer as if it had finished with RESULT_OK and
        // the IMEI in arg1.
        app.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("arg1", "865000000000099"))
        val bind = app.nextStartedActivity
        assertEquals(BindWatchActivity::class.java.name, bind.component!!.className)
        assertEquals("10001", bind.getStringExtra("arg1"))
        assertEquals("865000000000099", bind.getStringExtra("arg2"))
    }
}
