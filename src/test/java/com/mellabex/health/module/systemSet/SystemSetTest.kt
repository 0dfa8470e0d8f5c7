/*
 * Exercises the system settings screen through DataTestKit, signed in as 10001. settings() opens
 * SystemSetActivity and waits until its top fragment has a view. row() lays out one of the three
 * lists by hand so its rows exist, and taps go through performClick on those rows. tearDown resets
 * SplashScreenActivity's static upgrade fields, because the upgrade test sets them through the
 * launch screen and they would otherwise carry into later tests.
 */
package com.mellabex.health.module.systemSet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.common.GlobalVar
import com.mellabex.health.common.UpgradeDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.accountSecurity.AccountSecurityActivity
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.mine.confirmShown
import com.mellabex.health.module.home.mine.open
import com.mellabex.health.module.home.mine.tap
import com.mellabex.health.module.home.mine.FeedbackActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J21: system settings — clear the cache, about page, upgrade, sign out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SystemSetTest {

    private val kit = DataTestKit("10001")

    @After
    fun tearDown() {
        SplashScreenActivity.hasNewVersion = false
        SplashScreenActivity.latestVersionInfo = null
        kit.stop()
    }

    private fun settings(): SystemSetActivity = kit.open(SystemSetActivity::class.java) { (it.topFragment as? Fragment)?.view != null }

    /** Runs the main looper on for [ms] of the app's time (the page waits before it counts the cache). */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun row(a: SystemSetActivity, list: Int, index: Int): View {
        val rv = (a.topFragment as Fragment).requireView().findViewById<RecyclerView>(list)
        // Measuring and laying out at 1000x1000 makes the list bind its first rows. getChildAt
        // then returns the row at that index, or null if fewer rows were bound.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        return rv.getChildAt(index)
    }

    /**
     * funExtra is the row's right-hand text, such as the cache size or the new-version notice.
     */
    private fun extra(row: View) = row.findViewById<TextView>(R.id.funExtra).text.toString()

    @Test
    fun cacheIsCountedAndClearedAndRowsOpenTheirScreens() {
        // A 4096-byte file gives the cache count something to find and the clear something to
        // delete.
        val junk = File(kit.app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(4096)) }
        val a = settings()
        advance(500)
        assertTrue(extra(row(a, R.id.systemSetRecyclerView3, 0)).isNotEmpty())
        row(a, R.id.systemSetRecyclerView3, 0).performClick()
        kit.confirmShown(a)
        // The clear is not done in one pass of the looper. Each poll moves time on 200 ms until
        // the cleared toast shows, and then the file must be gone.
        assertTrue(kit.idle { advance(200); ShadowToast.getTextOfLatestToast() == a.getString(R.string.cache_is_cleared) })
        assertFalse(junk.exists())

        row(a, R.id.systemSetRecyclerView1, 0).performClick()
        assertEquals(AccountSecurityActivity::class.java.name, kit.nextStarted().component!!.className)
        row(a, R.id.systemSetRecyclerView2, 0).performClick()
        assertEquals(FeedbackActivity::class.java.name, kit.nextStarted().component!!.className)

        // Row 1 of the third list replaces the top fragment with AboutAppFragment.
        row(a, R.id.systemSetRecyclerView3, 1).performClick(); kit.idle { true }
        assertTrue(a.topFragment is AboutAppFragment)
        assertTrue(kit.text(a, R.id.appVersion).startsWith("V"))
        kit.tap(a, R.id.companyPhone)
        val dial = kit.nextStarted()
        // The phone row must dial the service_phone string as a tel: URI.
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:" + a.getString(R.string.service_phone)), dial.action to dial.data)
    }

    @Test
    fun theUpgradeDialogOpensOnlyWhenANewerVersionIsKnown() {
        val latest = settings()
        // No version check has run yet, so hasNewVersion is false and the upgrade row only toasts
        // that this is the latest version.
        row(latest, R.id.systemSetRecyclerView3, 2).performClick(); kit.idle { true }
        assertEquals(latest.getString(R.string.tip_is_latest_version), ShadowToast.getTextOfLatestToast())

        // the start's version check reads the seed's upgrade entry
        kit.open(SplashScreenActivity::class.java) { SplashScreenActivity.hasNewVersion }
        // A new settings screen reads the flag the launch screen set, so its upgrade row now
        // reports a new version.
        val a = settings()
        assertEquals(a.getString(R.string.find_new_version), extra(row(a, R.id.systemSetRecyclerView3, 2)))
        row(a, R.id.systemSetRecyclerView3, 2).performClick()
        assertTrue(kit.idle { (kit.dialog(a) as? UpgradeDialogFragment)?.view != null })
        val dialog = kit.dialog(a)!!.requireView()
        // Version 1.1.0 and its notes come from the server seed's upgrade entry.
        assertEquals("1.1.0" to "Fixes and improvements.",
            dialog.findViewById<TextView>(R.id.newVersionName).text.toString() to dialog.findViewById<TextView>(R.id.upgradeContent).text.toString())

        // no app market here: Update now downloads the package from the stand-in and starts the install step
        dialog.findViewById<View>(R.id.upgradeNow).performClick()
        val install = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to Uri.parse("package:${kit.app.packageName}")
        // Started activities are drained until the queue gives null, so the install-permission
        // request is found even if others were started before it.
        assertTrue(kit.idle { generateSequence { shadowOf(kit.app).nextStartedActivity }.any { it.action to it.data == install } })
        val apk = File(GlobalVar.obtain().downloadPath, "puji_1.1.0.apk")
        // The saved package must match the server's health-1.1.0.apk byte for byte.
        assertArrayEquals(kit.server.downloads.getValue("health-1.1.0.apk"), apk.readBytes())
    }

    @Test
    fun signOutAfterTheConfirmEndsOnTheLaunchScreen() {
        val a = settings()
        kit.tap(a, R.id.singOut)
        kit.confirmShown(a)
        // Sign-out first clears UserConfigMMKV.user. Then the package's launcher activity must
        // start, matched by component against the launch intent.
        assertTrue(kit.idle { UserConfigMMKV.user == null })
        val launch = kit.app.packageManager.getLaunchIntentForPackage(kit.app.packageName)
        assertNotNull(launch)
        assertTrue(kit.idle { generateSequence { shadowOf(kit.app).nextStartedActivity }.any { it.component == launch!!.component } })
    }
}
