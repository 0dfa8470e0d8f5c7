/*
 * Provides extensions on DataTestKit and the watch page that the F-series tests use to open the
 * page, find menu rows, click and read views in the top fragment, wait for toasts, and read
 * commands and configs from the server state. Each click is followed by settle, which runs only
 * what is already queued on the main looper. Anything that depends on a server answer is polled
 * with idle or idleFor instead.
 */
package com.mellabex.health.module.device.l18mf5

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.device.UserWatchInfoActivity
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.str

/** Steps on the watch page (UserWatchInfoActivity) shared by the MF3 and F-series tests. */

/** The watch page of [uid], as MyDeviceActivity and HomeFragment open it, once its settings are loaded. */
fun DataTestKit.watchPage(uid: String, imei: String? = null): UserWatchInfoActivity {
    // arg1 carries the account id, and arg2 carries the watch's IMEI only when one is given.
    val intent = Intent(app, UserWatchInfoActivity::class.java).putExtra("arg1", uid)
    imei?.let { intent.putExtra("arg2", it) }
    val a: UserWatchInfoActivity = start(intent)
    // All three settings must be loaded, because the menu rows may not exist before that.
    assertTrue("the watch's settings", idle { a.l18Setting != null && a.m3Setting != null && a.modelInfo != null })
    return a
}

/**
 * Throws if the top is not a Fragment; the other view helpers search under this fragment.
 */
val UserWatchInfoActivity.top: Fragment get() = topFragment as Fragment

fun <T : View> UserWatchInfoActivity.view(id: Int): T = top.requireView().findViewById(id)

fun UserWatchInfoActivity.text(id: Int): String = view<TextView>(id).text.toString()

/**
 * Depth-first, with each parent before its children, and built lazily so that firstOrNull stops at
 * the first match.
 */
private fun descendants(v: View): Sequence<View> =
    sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { descendants(g.getChildAt(it)) } } ?: emptySequence())

/** The row of the settings menu titled [title]. */
fun DataTestKit.menuRow(a: UserWatchInfoActivity, title: Int): View {
    val name = app.getString(title)
    var row: View? = null
    assertTrue("menu row $name", idle {
        // Matches the exact title text, so the row must be under the top fragment and show the
        // string of [title].
        row = descendants(a.top.requireView()).firstOrNull { it.id == R.id.functionName && (it as TextView).text.toString() == name }
        row != null
    })
    var v: View = row!!
    // The title is a child of the clickable row, so the loop climbs parents until one has a click
    // listener.
    while (!v.hasOnClickListeners()) v = v.parent as View
    return v
}

/** Opens the menu row [title]; the screen it starts is then on top. */
fun DataTestKit.openRow(a: UserWatchInfoActivity, title: Int) {
    menuRow(a, title).performClick()
    settle()
}

/** The rows of [list], laid out. */
fun rows(list: RecyclerView): List<View> {
    // A measure spec of 0 means unspecified size, and the 1000 by 4000 layout makes RecyclerView
    // bind its children; only the rows that fit that height are returned.
    list.measure(0, 0); list.layout(0, 0, 1000, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Picks item [index] of the list dialog on top. */
fun DataTestKit.pick(a: UserWatchInfoActivity, index: Int) {
    idle { dialog(a) != null }
    rows(dialog(a)!!.requireView().findViewById(R.id.dialogRecyclerView))[index].performClick()
    settle()
}

fun toast(): String? = ShadowToast.getLatestToast()?.let {
    // A plain toast gives its text directly. A toast with a custom view gives null there, so the
    // text is read from its toastText view.
    ShadowToast.getTextOfLatestToast() ?: it.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
}

fun DataTestKit.waitToast(text: Int): Boolean = idle { toast() == app.getString(text) }

/** The commands the server got for [imei], oldest first. */
fun DataTestKit.commands(imei: String): List<JsonObject> =
    synchronized(server.state) { server.state.list("deviceCommands").filter { it.str("imei") == imei } }

/** The params of the last F-series command [cmd] for [imei]. */
fun DataTestKit.lastParams(imei: String, cmd: String): List<String>? = commands(imei).lastOrNull { it.str("cmd") == cmd }
    ?.getAsJsonObject("body")?.getAsJsonArray("params")?.map { it.asString }

/**
 * Throws if the account has no config entry.
 */
fun DataTestKit.config(uid: String): JsonObject =
    synchronized(server.state) { server.state.list("userConfigs").first { it.str("uid") == uid } }

/** Runs what is queued on the main thread (no network wait). */
fun DataTestKit.settle() = shadowOf(Looper.getMainLooper()).idle()

/** Clicks [id] on the screen on top. */
fun DataTestKit.tap(a: UserWatchInfoActivity, id: Int) {
    a.view<View>(id).performClick()
    settle()
}

/** Like [DataTestKit.idle] with a wait of [ms] at most. */
fun DataTestKit.idleFor(ms: Long, done: () -> Boolean): Boolean {
    // A false result is expected in some tests, so the loop runs until the deadline and then
    // checks once more.
    val deadline = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < deadline) {
        settle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}
