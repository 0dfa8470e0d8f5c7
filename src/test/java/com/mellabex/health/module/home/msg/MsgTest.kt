/*
 * Drives the home screen's messages tab under Robolectric against a test server seeded for user
 * 10001, and compares what the tab shows with the server's stored messages and user records. Each
 * test first calls open, which builds HomeActivity, selects the messages tab and keeps that
 * fragment's view in tab, so every later view lookup goes through it. Server state is always read
 * while holding its lock. Assertions on screen changes go through kit.idle with a condition, whose
 * Boolean result is asserted. tearDown ends the activity before stopping the kit.
 */
package com.mellabex.health.module.home.msg

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mellabex.health.R
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.home.mine.ChooseBindingMgrTypeDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.str

/** The messages tab (J15) of the home screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MsgTest {

    private val kit = DataTestKit("10001")
    private lateinit var activity: HomeActivity
    private lateinit var tab: View

    private var screen: ActivityController<HomeActivity>? = null

    /** The home screen is destroyed after the test: its fragments observe the app-wide member choice. */
    @After
    fun tearDown() {
        // screen stays null when open never ran, so this step is skipped for such tests;
        // runCatching keeps a failing lifecycle step from stopping kit.stop.
        screen?.let { runCatching { it.pause().stop().destroy() } }
        kit.stop()
    }

    private fun open() {
        // Set before the activity is built, so the home screen starts with the first-use guide
        // flag already true.
        AppConfigMMKV.hasShowFirstUseGuide = true
        shadowOf(Looper.getMainLooper()).idle()
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().also { screen = it }.get()
        // Index 2 is the third tab; the fragment is looked up only after selecting it, and first()
        // throws if no MsgFragment was added.
        activity.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(2)!!.select()
        tab = activity.supportFragmentManager.fragments.filterIsInstance<MsgFragment>().first().requireView()
    }

    /**
     * Messages for one uid, filtered under the same lock the tests take for every read of the
     * server state.
     */
    private fun messages(uid: String) = synchronized(kit.server.state) {
        kit.server.state.list("messages").filter { it.str("uid") == uid }
    }

    @Test
    fun groupsShowTheirUnreadCountsAndClearAllEmptiesThem() {
        open()
        val list = tab.findViewById<RecyclerView>(R.id.msgListRecyclerView)
        // One row per msgGroup, ordered by the group number as an Int, so row i shows the i-th
        // smallest group; for example, groups 3 and 1 put group 1 in row 0.
        val groups = messages("10001").groupBy { it.str("msgGroup")!!.toInt() }.toSortedMap()
        // Requires one adapter item per group and a bound holder for the last row, so every holder
        // read in the loop below exists.
        assertTrue(kit.idle { list.adapter!!.itemCount == groups.size && list.findViewHolderForAdapterPosition(groups.size - 1) != null })
        groups.values.forEachIndexed { i, group ->
            val unread = group.count { it["readState"].asInt == 0 }
            assertEquals("$unread", list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.msgCount).text.toString())
        }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = kit.nextStarted()
        assertEquals(MsgDetailActivity::class.java.name, started.component!!.className)
        // Tapping the first row opens the detail screen with that row's group number in arg1.
        assertEquals(groups.firstKey(), started.getIntExtra("arg1", 0))

        tab.findViewById<View>(R.id.clearMsg).performClick()
        kit.confirmAlert(activity)
        // Once confirmed, clear-all shows the empty-list tip and deletes only user 10001's
        // messages, while user 10003 keeps its one message.
        assertTrue(kit.idle { tab.findViewById<View>(R.id.noMsgTip).visibility == View.VISIBLE })
        assertEquals(0, messages("10001").size)
        assertEquals(1, messages("10003").size)
    }

    @Test
    fun myDoctorNeedsMembershipThenBindsTheDefaultDoctor() {
        open()
        tab.findViewById<View>(R.id.myDoctor).performClick()
        kit.assertVipPrompt(activity)

        // Only the test grants membership.
        synchronized(kit.server.state) { kit.server.state.user("10001")!!.addProperty("memberState", 1) }
        tab.findViewById<View>(R.id.myDoctor).performClick()
        // With memberState 1 the same tap opens the binding-type dialog instead of the membership
        // prompt.
        assertTrue(kit.idle { kit.dialog(activity) is ChooseBindingMgrTypeDialog })
        kit.dialog(activity)!!.requireView().findViewById<View>(R.id.bindDefMgrLayout).performClick()
        // Binding the default doctor is complete once the server's user record has a doctorUid.
        assertTrue(kit.idle { kit.server.state.user("10001")!!.str("doctorUid") != null })

        tab.findViewById<View>(R.id.myDoctor).performClick()
        assertTrue(kit.idle { shadowOf(kit.app).peekNextStartedActivity() != null })
        val started = kit.nextStarted()
        assertEquals(ShowWebActivity::class.java.name, started.component!!.className)
        // The third tap opens a web page whose URL carries the bound doctorUid as receiverUid.
        assertTrue(started.getStringExtra("arg1")!!.contains("receiverUid=${kit.server.state.user("10001")!!.str("doctorUid")}"))
    }
}
