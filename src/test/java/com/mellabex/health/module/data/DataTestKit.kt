/*
 * Shared harness for the data-screen tests. Each DataTestKit starts a Server, signs in through
 * signInTo and sets the given member, 10002 by default, as the current family member. Tests seed
 * the server's state with addReading and grant, start activities with start, and wait with idle.
 * Waiting is needed because requests answer on OkHttp threads while views change only when the
 * main looper runs. Every read or write of server.state here is synchronized on that object, and
 * openBehindBenefit and openTodayFromDayList chain these steps into the paths tests repeat.
 */
package com.mellabex.health.module.data

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.VipOpenTipDialogFragment
import com.mellabex.health.entity.User
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.Api
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.postRequest
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rxhttp.RxHttpPlugins
import rxhttp.toParser
import server.Server

/** The backend stand-in, signed in as the seed account looking at its family member 10002. */
class DataTestKit(private val member: String = "10002") {
    val server = Server()
    val app: App = ApplicationProvider.getApplicationContext()

    /**
     * Runs during construction, before any test body, so every screen a test starts already looks
     * at the member.
     */
    init {
        signInTo(server)
        UserConfigMMKV.setCurrentFamilyId(member)
    }

    fun stop() = server.stop()

    /**
     * The list is filtered under the lock, but its JsonObjects are the server's own, so editing
     * one, as BloodFatsTest does, changes the stored reading.
     */
    fun readings(type: String): List<JsonObject> =
        synchronized(server.state) { server.state.list("readings").filter { it.get("measureItemType").asString == type } }

    /** Adds a reading of [type] for the member being viewed, as the watch would have sent it. */
    fun addReading(duid: String, type: String, recordTime: Long, value1: Number, value2: Number? = null) = synchronized(server.state) {
        server.state.list("readings").add(JsonObject().apply {
            addProperty("duid", duid); addProperty("uid", member); addProperty("measureItemType", type)
            addProperty("recordTime", recordTime); addProperty("value1", value1); value2?.let { addProperty("value2", it) }
        })
    }

    /** Grants a member benefit: only a test's own call does this. */
    fun grant(uid: String, pid: Long) = synchronized(server.state) {
        server.state.list("memberBenefits").add(JsonObject().apply { addProperty("uid", uid); addProperty("pid", pid) })
    }

    /**
     * Builds the activity class named in the intent's component, so the intent must carry one, or
     * the !! throws. It then idles so the first requests have answered before the caller looks.
     */
    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
        idle()
        return activity
    }

    fun <T : Activity> start(cls: Class<T>): T = start(Intent(app, cls))

    /** The Intent the last click started (and takes it off the list). */
    fun nextStarted(): Intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing was started")

    /**
     * Runs the main looper until [done] holds, at most 5 s (requests answer on other threads); without
     * [done], until no request is running and the looper has had nothing to do for 200 ms.
     */
    fun idle(done: (() -> Boolean)? = null): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        // The OkHttp dispatcher RxHttp uses, so runningCallsCount sees every request the screens
        // made.
        val calls = RxHttpPlugins.getOkHttpClient().dispatcher
        val deadline = System.currentTimeMillis() + 5000
        // Counts rounds of about 20 ms with no running call and an idle looper; ten in a row make
        // the 200 ms, and any activity resets the count to 0.
        var quiet = 0
        while (System.currentTimeMillis() < deadline) {
            looper.idle()
            if (done != null) {
                if (done()) return true
            } else if (calls.runningCallsCount() == 0 && looper.isIdle) {
                if (++quiet >= 10) return true
            } else quiet = 0
            Thread.sleep(20)
        }
        // At the deadline it idles once more and returns done()'s last answer, or true without
        // done, so callers wrap it in assertTrue when the wait must succeed.
        looper.idle()
        return done?.invoke() ?: true
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun dialog(activity: FragmentActivity): DialogFragment? =
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()

    /**
     * Fails if the member prompt has not appeared within the 5 s idle allows.
     */
    fun assertVipPrompt(activity: FragmentActivity) =
        assertTrue(idle { dialog(activity) is VipOpenTipDialogFragment })

    /** Taps [card]: the member prompt and nothing started until benefit [pid] is granted; then the screen it opens. */
    inline fun <reified T : Activity> openBehindBenefit(activity: FragmentActivity, card: Int, pid: Long): T {
        click(activity, card)
        assertVipPrompt(activity)
        // Before the grant the tap starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        // Grants to 10002 whatever member the kit was built with.
        grant("10002", pid)
        click(activity, card)
        // Uses peek so the intent stays queued for nextStarted to take.
        idle { shadowOf(app).peekNextStartedActivity() != null }
        return start<T>(nextStarted())
    }

    /** From [dashboard]'s calendar: the day list [L], whose last row (today) opens that day's screen [D]. */
    inline fun <reified L : Activity, reified D : Activity> openTodayFromDayList(dashboard: Activity): D {
        click(dashboard, R.id.appBarCalendar)
        val days = start<L>(nextStarted())
        val list = days.findViewById<RecyclerView>(R.id.dailyDataRecyclerView)
        assertTrue(idle { (list.adapter?.itemCount ?: 0) > 0 })
        // Lays the list out into a 1000×4000 area so its row views exist; the last child is then
        // the last adapter position, taken as today.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        list.getChildAt(list.adapter!!.itemCount - 1).performClick()
        val day = nextStarted()
        // The day screen receives its date in "arg1" in LocalDate's yyyy-MM-dd form.
        assertEquals(LocalDate.now().toString(), day.getStringExtra("arg1"))
        return start<D>(day)
    }

    /** Confirms the alert that the code's newAlertDialog shows. */
    fun confirmAlert(activity: FragmentActivity) {
        idle { dialog(activity) != null }
        dialog(activity)!!.requireView().findViewById<View>(R.id.confirm).performClick()
        idle()
    }
}

/** Starts [server], points the app at it and signs in as the seed account 10001. */
fun signInTo(server: Server) = runBlocking {
    // server.start() returns the URL it serves on, which must be set before the login request is
    // built.
    Api.Url.BASE_URL = server.start()
    val params = hashMapOf<String, Any>("loginType" to 1, "phone" to "13800000001", "password" to "health123")
    // Parses the response's data as a User and awaits it inside runBlocking, so the sign-in is
    // complete before the caller continues.
    val user = postRequest("/user/login/login", params).toParser(object : ResultBodyDataParser<User>() {}).await()
    (CommonApp.obtain() as App).onSignIn(user)
}
