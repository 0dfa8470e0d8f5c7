/*
 * Tests one message group's detail screen against messages that the server holds or that a test
 * adds. open starts MsgDetailActivity with the group number, and every lookup goes through the
 * first MsgDetailListFragment's view. row waits for layout to settle before it takes a view
 * holder. group reads user 10001's messages of that group from server state under its lock, so
 * each assertion compares the screen with the server.
 */
package com.mellabex.health.module.home.msg

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.h5.ShowWebActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.str

/** One message group (J16), as a row of the messages tab opens it with the group number. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MsgDetailTest {

    private val kit = DataTestKit("10001")
    /**
     * Set by open, so list and row work only after open has run.
     */
    private lateinit var activity: MsgDetailActivity

    @After
    fun tearDown() = kit.stop()

    private fun open(group: Int): RecyclerView {
        // Each call replaces activity, so later lookups use the newest screen.
        activity = kit.start(Intent(kit.app, MsgDetailActivity::class.java).putExtra("arg1", group))
        return list()
    }

    private fun listView(): View =
        activity.supportFragmentManager.fragments.filterIsInstance<MsgDetailListFragment>().first().requireView()

    private fun list(): RecyclerView = listView().findViewById(R.id.msgDetailRecyclerView)

    private fun row(position: Int): View {
        // Waits until no layout is pending and the position has a bound holder. A position that is
        // never laid out never gets one, and the wait fails.
        assertTrue(kit.idle { !list().isLayoutRequested && list().findViewHolderForAdapterPosition(position) != null })
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun group(group: Int) = synchronized(kit.server.state) {
        // msgGroup is stored as a string, so the number is compared as text.
        kit.server.state.list("messages").filter { it.str("uid") == "10001" && it.str("msgGroup") == "$group" }
    }

    @Test
    fun pagesOnAndClearsUnread() {
        synchronized(kit.server.state) {
            // Adds 55 messages, more than one page of 50, so a second page is needed.
            for (i in 0 until 55) kit.server.state.list("messages").add(JsonObject().apply {
                addProperty("pid", 1000 + i); addProperty("uid", "10001"); addProperty("msgGroup", "1")
                addProperty("title", "Notice $i"); addProperty("content", "Text $i"); addProperty("readState", 0)
                addProperty("createTime", "2024-06-01 10:00"); addProperty("duid", "n$i")
            })
        }
        val list = open(1)
        // The first page holds 50 items.
        assertTrue(kit.idle { list.adapter!!.itemCount == 50 })
        // The layout's load-more event, as reaching the end of the list raises it.
        val layout = listView().findViewById<SmartRefreshLayout>(R.id.msgRefreshLayout)
        // The listener sits in a private field of the layout and is called directly, because
        // nothing scrolls in the test.
        val listener = SmartRefreshLayout::class.java.getDeclaredField("mLoadMoreListener").apply { isAccessible = true }
        (listener.get(layout) as OnLoadMoreListener).onLoadMore(layout)
        // After the second page, the list holds every message of the group.
        assertTrue(kit.idle { list.adapter!!.itemCount == group(1).size })

        // The app bar's right text marks the whole group read.
        listView().findViewById<View>(R.id.appBarRightText).performClick()
        assertTrue(kit.idle { group(1).all { it["readState"].asInt == 1 } })
        assertTrue(kit.idle { row(0).findViewById<View>(R.id.unreadFlag).visibility == View.GONE })
    }

    @Test
    fun selectedAreReadAndDeletedAndASwipedOneIsDeleted() {
        synchronized(kit.server.state) {
            kit.server.state.list("messages").add(JsonObject().apply {
                addProperty("pid", 1100); addProperty("uid", "10001"); addProperty("msgGroup", "1"); addProperty("title", "Notice")
                addProperty("content", "Text"); addProperty("readState", 0); addProperty("createTime", "2024-06-01 10:00"); addProperty("duid", "n1100")
            })
        }
        open(1)
        val before = group(1).size
        assertTrue(group(1).any { it["readState"].asInt == 0 })
        // Waits for row 0 to be bound before select-all is used.
        row(0)
        listView().findViewById<CheckBox>(R.id.allSelectCheck).isChecked = true
        listView().findViewById<View>(R.id.read).performClick()
        assertTrue(kit.idle { group(1).all { it["readState"].asInt == 1 } })
        // The list is loaded again after the read.
        val adapter = list().adapter as MsgDetailListFragment.Companion.MsgDetailAdapter
        // Waits until every reloaded item is read and unchecked.
        assertTrue(kit.idle { adapter.collection.orEmpty().all { it.readState == 1 && !it.isCheck } })

        val first = row(0).findViewById<TextView>(R.id.msgTitle).text.toString()
        row(0).findViewById<CheckBox>(R.id.msgCheckBox).isChecked = true
        listView().findViewById<View>(R.id.del).performClick()
        kit.confirmAlert(activity)
        // Both the server and the list lose exactly one message.
        assertTrue(kit.idle { group(1).size == before - 1 && list().adapter!!.itemCount == before - 1 })
        assertTrue(group(1).none { it.str("title") == first })

        // The row's own delete button, as a swipe exposes it.
        row(0).findViewById<View>(R.id.delMsg).performClick()
        kit.confirmAlert(activity)
        assertTrue(kit.idle { group(1).size == before - 2 && list().adapter!!.itemCount == before - 2 })
    }

    @Test
    fun openingAMessageReadsIt() {
        // A pre-warning without a link opens in the app, with the numbers to call.
        open(3)
        // The first unread message of group 3 on the server.
        val unread = group(3).first { it["readState"].asInt == 0 }
        // Finds its screen position on the assumption that the list shows the group by descending
        // pid. For example, pids 7, 9 and 8 sort to 9, 8, 7, which puts pid 7 at position 2.
        val position = group(3).sortedByDescending { it["pid"].asLong }.indexOf(unread)
        row(position).findViewById<View>(R.id.msgDetailLayout).performClick()
        // Compares the pid elements directly to find the same server message again.
        assertTrue(kit.idle { group(3).first { it["pid"] == unread["pid"] }["readState"].asInt == 1 })
        // Opening the message shows the content fragment in the same activity instead of starting
        // a screen.
        val content = activity.supportFragmentManager.fragments.filterIsInstance<MsgDetailContentFragment>().single().requireView()
        assertEquals(unread.str("title"), content.findViewById<TextView>(R.id.msgTitle).text.toString())
        val sos = content.findViewById<RecyclerView>(R.id.sosRecyclerView)
        assertTrue(kit.idle { (sos.adapter?.itemCount ?: 0) > 0 })

        // A health tip with a link opens the link's page.
        open(2)
        // Row 0 of group 2 is expected to carry a link.
        row(0).findViewById<View>(R.id.msgDetailLayout).performClick()
        assertEquals(ShowWebActivity::class.java.name, kit.nextStarted().component!!.className)
        // Reading the message is recorded on the server even though its page opens in another
        // screen.
        assertTrue(kit.idle { group(2)[0]["readState"].asInt == 1 })
    }
}
