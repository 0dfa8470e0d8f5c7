/*
 * Checks the pre-warning detail screen. open starts it with the message pid as a long "arg1", and
 * message reads that row from the server under its lock. A known message is marked read on the
 * server and lists an emergency number before the member's SOS number, whose row dials it. An
 * unknown pid finishes the screen with a toast.
 */
package com.mellabex.health.module.home.main

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.str

/** One pre-warning message (J13), as the bell's list opens it with the message's pid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PreMsgDetailTest {

    private val kit = DataTestKit("10001")

    @After
    fun tearDown() = kit.stop()

    private fun open(pid: Long) =
        kit.start<PreMsgDetailActivity>(Intent(kit.app, PreMsgDetailActivity::class.java).putExtra("arg1", pid))

    /**
     * first throws when no message has the pid, so this is only called for pids in the seed data.
     */
    private fun message(pid: Long) = synchronized(kit.server.state) {
        kit.server.state.list("messages").first { it["pid"].asLong == pid }
    }

    @Test
    fun messageShowsWithItsSosNumbersAndIsRead() {
        val activity = open(101)
        val sos = activity.findViewById<RecyclerView>(R.id.sosRecyclerView)
        // The read flag changes on the server, so the test waits for readState 1 before checking
        // the title.
        assertTrue(kit.idle { message(101)["readState"].asInt == 1 })
        assertEquals(message(101).str("title"), activity.findViewById<TextView>(R.id.msgTitle).text.toString())
        assertTrue(kit.idle { sos.findViewHolderForAdapterPosition(1) != null })
        // Emergency first, then the SOS number set for the family member.
        assertEquals("120", sos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.msgSosNum).text.toString())
        val row = sos.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("13900000002", row.findViewById<TextView>(R.id.msgSosNum).text.toString())
        row.performClick()
        // The row click starts an intent whose data is a tel: URI of the number shown.
        assertEquals("tel:13900000002", kit.nextStarted().data.toString())
    }

    @Test
    fun unknownMessageClosesTheScreen() {
        val activity = open(999)
        // No message has pid 999 in the seed data, so the screen closes itself after the toast.
        assertTrue(kit.idle { activity.isFinishing })
        assertEquals("The message was not found", ShadowToast.getTextOfLatestToast())
    }
}
