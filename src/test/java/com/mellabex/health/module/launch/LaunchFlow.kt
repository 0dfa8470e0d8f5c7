/*
 * Shared helpers for the launch and login tests: polling the main looper with a moving clock,
 * waiting for the next started activity, dropping the kit's signed-in user, reading toasts, and
 * typing into or tapping whichever fragment is on top. settle is the base of awaitStarted. tap
 * idles the looper after the click, so the work the click posts has run before the caller checks
 * anything.
 */
package com.mellabex.health.module.launch

import android.content.Intent
import android.os.Looper
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.mmkv.UserConfigMMKV
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper with its clock moving (the code waits with delay) until [done] holds, at most 8 s. */
fun DataTestKit.settle(done: () -> Boolean): Boolean {
    // The deadline uses the wall clock. Each pass moves the looper clock 100 ms and then sleeps 20
    // ms, so replies from outside the looper can arrive between passes.
    val deadline = System.currentTimeMillis() + 8000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline, so a condition that turns true during the final sleep
    // still counts.
    return done()
}

/** The next started activity once one is started, or null after 8 s. */
fun DataTestKit.awaitStarted(): Intent? {
    var next: Intent? = null
    // Each poll takes the intent off Robolectric's queue, so a later call never sees the same
    // started activity again.
    settle { next = shadowOf(app).nextStartedActivity; next != null }
    return next
}

/** No user on this phone: the stand-in server runs, the kit's own session is dropped. */
fun DataTestKit.signedOut(): DataTestKit = apply { runBlocking { UserConfigMMKV.clearUserInfo() } }

/** The text of the last toast, plain or with an icon. */
fun toast(): String? = org.robolectric.shadows.ShadowToast.getLatestToast()?.view
    ?.findViewById<android.widget.TextView>(com.mellabex.health.R.id.toastText)?.text?.toString()
    ?: org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

/** Types [text] into the EditText [id] of [activity]. */
fun type(activity: android.app.Activity, id: Int, text: String) {
    // Looks for the view in the top fragment first, and falls back to the activity's own views
    // when the activity is not a SupportActivity, has no top fragment, or that fragment lacks the
    // view.
    val top = (activity as? me.yokeyword.fragmentation.SupportActivity)?.topFragment as? androidx.fragment.app.Fragment
    (top?.view?.findViewById(id) ?: activity.findViewById<android.widget.EditText>(id)).setText(text)
}

/** Starts the activity the way [intent] names it, without the kit's fixed wait. */
@Suppress("UNCHECKED_CAST")
fun <T : android.app.Activity> open(intent: Intent): T =
    org.robolectric.Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

/**
 * The intent is built from the kit's app with no extras, so the activity starts as a plain launch.
 */
fun <T : android.app.Activity> DataTestKit.open(cls: Class<T>): T = open(Intent(app, cls))

/** Clicks the view [id] of the screen's top fragment (or of the activity when it has none). */
fun tap(activity: android.app.Activity, id: Int) {
    val top = (activity as? me.yokeyword.fragmentation.SupportActivity)?.topFragment as? androidx.fragment.app.Fragment
    (top?.view?.findViewById(id) ?: activity.findViewById<android.view.View>(id)).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
