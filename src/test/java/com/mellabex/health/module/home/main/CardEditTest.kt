/*
 * Checks the card editor. Member 10002 starts with six shown and three hidden cards. Tests remove
 * shown cards with the row's addOrDel button and leave by back press, which saves the result to
 * the server's homeCards. saved() reads the member's cards as type and visible flag in orderNum
 * order, so the server can be compared before and after.
 */
package com.mellabex.health.module.home.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.str

/** Choosing and ordering the home cards (J11), as the home tab's "edit" opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class CardEditTest {

    private val kit = DataTestKit("10002")

    @After
    fun tearDown() = kit.stop()

    /** The member's cards on the server as (cardType, visible), in their order. */
    private fun saved() = synchronized(kit.server.state) {
        // Sorting by orderNum gives the saved order, whatever order the rows are stored in.
        kit.server.state.list("homeCards").filter { it.str("familyUserId") == "10002" }
            .sortedBy { it["orderNum"].asInt }.map { it.str("cardType") to it["visible"].asInt }
    }

    private fun open(): Pair<CardEditActivity, RecyclerView> {
        val activity = kit.start(CardEditActivity::class.java)
        val shown = activity.findViewById<RecyclerView>(R.id.shownRecyclerView)
        assertTrue(kit.idle { shown.adapter!!.itemCount == 6 && activity.findViewById<RecyclerView>(R.id.hiddenRecyclerView).adapter!!.itemCount == 3 })
        return activity to shown
    }

    /** Takes the first shown card off, once the list is laid out. */
    private fun minusFirst(list: RecyclerView) {
        // After a removal the list lays out again, and position 0 may have no view holder until
        // that is done.
        assertTrue(kit.idle { !list.isLayoutRequested && list.findViewHolderForAdapterPosition(0) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.addOrDel).performClick()
    }

    @Test
    fun hiddenCardIsSavedOnLeaving() {
        val (activity, shown) = open()
        minusFirst(shown)
        assertEquals(5, shown.adapter!!.itemCount)
        activity.onBackPressedSupport()
        assertTrue(kit.idle { activity.isFinishing })
        val cards = saved()
        // The removed card is saved hidden at the end; the five others stay visible in their shown
        // order.
        assertEquals("Heart" to 0, cards.last())
        assertEquals(listOf("BloodPressure", "SpO2", "Sleep", "Exercise", "BloodLipids"), cards.filter { it.second == 1 }.map { it.first })
    }

    @Test
    fun oneCardMustStayShown() {
        val (activity, shown) = open()
        val before = saved()
        // Removing all six leaves nothing shown. Back press is then refused with a toast, the
        // screen stays, and the server's cards do not change.
        repeat(6) { minusFirst(shown) }
        activity.onBackPressedSupport()
        kit.idle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Keep at least one card shown", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(before, saved())
    }
}
