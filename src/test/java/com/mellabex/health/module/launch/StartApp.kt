/*
 * Runs the app's start the way a phone would and records the screens it reaches. run starts a new
 * Server, points Api.Url.BASE_URL at it, applies the phone state the test passes in, and then
 * follows the launcher intent from screen to screen. Each screen is built with Robolectric, next
 * waits for the intent that screen starts, and save draws its window to a PNG in target/screens
 * named by run, order and class. The loop stops when a screen starts nothing or after six screens,
 * and the server is stopped in finally even if a screen throws. Each test asserts only on the last
 * screen reached.
 */
package com.mellabex.health.module.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.mellabex.health.App
import com.mellabex.health.entity.User
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.network.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.Server
import server.userView
import java.io.File
import java.time.Duration

/**
 * The start command: the app under Robolectric as the phone would run it. Starts the backend stand-in
 * with its seed, lets Robolectric create App, launches the launcher activity, lets each screen route,
 * and prints every screen it reaches with a PNG of it (target/screens/). Run one start with
 * `-Dtest=StartApp#freshStart` or `-Dtest=StartApp#signedInStart`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    private val app: App = ApplicationProvider.getApplicationContext()

    /** A first start on a new phone: no guidance seen, no agreement, nobody signed in. */
    @Test
    fun freshStart() {
        val screens = run("fresh") {
            AppConfigMMKV.hasShowGuidance = false
            AppConfigMMKV.hasAgreedProtocol = false
            runBlocking { UserConfigMMKV.clearUserInfo() }
        }
        assertEquals(GuidanceActivity::class.java, screens.last())
    }

    /** A start with the seed's signed-in account (its session token) on a phone past onboarding. */
    @Test
    fun signedInStart() {
        val screens = run("signed-in") { server ->
            AppConfigMMKV.hasShowGuidance = true
            AppConfigMMKV.hasAgreedProtocol = true
            // The seed user 10001 is read under the state's lock and passed through userView; Gson
            // then maps that JSON onto User for onSignIn.
            val seedUser = synchronized(server.state) { userView(server.state.user("10001")!!) }
            app.onSignIn(Gson().fromJson(seedUser, User::class.java))
        }
        assertEquals(HomeActivity::class.java, screens.last())
    }

    private fun run(name: String, phone: (Server) -> Unit): List<Class<*>> {
        val server = Server()
        // Set before phone runs, so any request made while the phone state is prepared already
        // goes to this server.
        Api.Url.BASE_URL = server.start()
        println("[$name] backend stand-in at ${Api.Url.BASE_URL}")
        phone(server)
        val dir = File("target/screens").apply { mkdirs() }
        val screens = ArrayList<Class<*>>()
        // The launcher intent from the manifest; if the package has none, a MAIN intent for
        // SplashScreenActivity is used instead.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(app, SplashScreenActivity::class.java).setAction(Intent.ACTION_MAIN)
        try {
            // The cap of six screens stops the loop even if screens keep starting one another.
            while (intent != null && screens.size < 6) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(cls, intent).setup().get()
                screens += cls
                // next runs before the picture is taken, so the PNG shows the screen after its
                // requests and delays have played out.
                intent = next()
                val png = File(dir, "$name-${screens.size}-${cls.simpleName}.png")
                save(activity, png)
                println("[$name] screen ${screens.size}: ${cls.simpleName}  (${png.path})")
            }
        } finally {
            server.stop()
        }
        return screens
    }

    /** Lets the screen work (requests, delays) for up to 6 s; the next screen it starts, if any. */
    private fun next(): Intent? {
        val deadline = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The first started activity ends the wait. If none starts within 6 s, null ends the
            // loop in run.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        // Both sizes are at least 1 because createBitmap rejects a zero width or height, which a
        // view that was never laid out has.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
