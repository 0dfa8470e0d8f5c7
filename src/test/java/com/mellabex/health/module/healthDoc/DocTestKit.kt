/*
 * Drives the health-document screens under Robolectric against an in-process server. Building the
 * kit signs in and picks a member. Tests then start activities, find the top fragment or dialog,
 * click, and poll until the UI or the server's state reaches the expected shape. Server answers
 * come on other threads, so every UI step idles the main looper, and waitFor repeats that until a
 * condition holds. Server state is read only under its own lock and copied out, and stop must run
 * after each test.
 */
package com.mellabex.health.module.healthDoc

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.signInTo
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.Server

/** The backend stand-in, signed in as the seed account (10001) with [member] selected. */
class DocTestKit(member: String = "10001") {
    val server = Server()

    /**
     * Runs once per kit, so currentFamilyId is set before any activity started through this kit
     * reads it.
     */
    init {
        signInTo(server)
        UserConfigMMKV.currentFamilyId = member
    }

    fun stop() = server.stop()

    /**
     * Reads under the state's monitor and deep-copies each object, so a test can inspect rows
     * while server threads keep writing.
     */
    fun list(name: String): List<JsonObject> = synchronized(server.state) { server.state.list(name).map { it.deepCopy() } }

    /**
     * setup() takes the activity through create, start and resume; the extra idle lets work posted
     * during that run before the caller looks at the screen.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /** Runs the main looper until [done] holds (answers come on other threads), at most 5 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The limit is wall-clock time, not the looper's clock, and the condition is always
        // checked at least once before the deadline can fail the test.
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the last fragment that is not a dialog and has a view, the most recently added screen;
     * last throws NoSuchElementException when there is none.
     */
    fun top(activity: FragmentActivity): Fragment =
        activity.supportFragmentManager.fragments.last { it !is DialogFragment && it.view != null }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun click(fragment: Fragment, id: Int) = click(fragment.requireView().findViewById(id))

    fun text(fragment: Fragment, id: Int): String = fragment.requireView().findViewById<TextView>(id).text.toString()

    fun rows(fragment: Fragment, id: Int): RecyclerView = fragment.requireView().findViewById(id)

    /** Clicks the row of [rv] whose text contains [label] (or row [index]). */
    fun clickRow(rv: RecyclerView, label: String? = null, index: Int = -1) {
        // With a label, index stays -1 and maxOf makes the wait need at least one row; with index
        // 2 it needs three rows.
        waitFor("row ${label ?: index}") { rv.adapter!!.itemCount > maxOf(index, 0) }
        // Without a measure and layout pass, childCount stays 0. The fixed 1000 by 4000 box
        // creates views only for rows that fit, so rows below that height are never matched.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { v ->
            if (label == null) rv.getChildAdapterPosition(v) == index else texts(v).any { it.contains(label) }
        }
        click(row)
    }

    /**
     * Depth-first in child order, so the first entry is the first TextView in the row.
     */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches the activity's fragments and one level of their child fragments, keeps only added
     * dialogs, and returns the last one found.
     */
    fun dialog(activity: FragmentActivity): DialogFragment? =
        (activity.supportFragmentManager.fragments + activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
            .filterIsInstance<DialogFragment>().lastOrNull { it.isAdded }

    /** Types [input] (when the dialog has a field) and confirms the dialog the code shows. */
    fun confirm(activity: FragmentActivity, input: String? = null) {
        waitFor("a dialog") { dialog(activity)?.view != null }
        // Looks the dialog up again rather than keeping the one waited for; findViewById throws
        // later if the dialog has no inputContent or confirm view.
        val view = dialog(activity)!!.requireView()
        input?.let { view.findViewById<EditText>(R.id.inputContent).setText(it) }
        click(view.findViewById(R.id.confirm))
    }

    /** The text of the latest toast, plain or with an icon. */
    fun toast(): String? = ShadowToast.getLatestToast()?.let { t ->
        t.view?.findViewById<TextView>(R.id.toastText)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()?.toString()
    }
}
