/*
 * Checks the launcher's routing and the first-run screens: the splash, the guidance pages, the
 * user agreement with its disagree dialog, the permission notice, and the fallback to phone login.
 * freshInstall resets two onboarding flags before each test. Each test reaches a screen with
 * kit.open and reads where it goes with awaitStarted or settle from the launch helpers. The stored
 * user decides between home, profile setup and login, so tests that need nobody signed in call
 * signedOut first. The version check's results are read straight from static fields on
 * SplashScreenActivity.
 */
package com.mellabex.health.module.launch

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.login.LoginActivity
import com.mellabex.health.module.login.LoginByPhoneFragment
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Start-up, onboarding and the agreement, from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LaunchTest {

    private val kit = DataTestKit()

    /** The config store outlives a test's App here, so each test starts from a fresh install's flags. */
    @Before
    fun freshInstall() {
        AppConfigMMKV.hasShowGuidance = false
        AppConfigMMKV.hasAgreedProtocol = false
    }

    @After
    fun tearDown() = kit.stop()

    private fun splashRoute(): String? {
        // Opens a new splash on every call and returns the class of the first screen it starts, or
        // null if none starts within settle's 8 s.
        kit.open(SplashScreenActivity::class.java)
        return kit.awaitStarted()?.component?.className
    }

    /** J1: the version and preview checks read the server's settings, then a fresh start goes to the guidance. */
    @Test
    fun freshStartChecksServerThenShowsGuidance() {
        kit.signedOut()
        synchronized(kit.server.state) {
            // Adds the preview-version setting to the server's config list, under the state's
            // lock, before the splash starts and reads it.
            kit.server.state.list("appConfigs").add(JsonObject().apply {
                addProperty("configKey", "admin_iben_android_preview_version"); addProperty("value", "24012619")
            })
        }
        // The field is static, so a true left by an earlier test would let the assertion below
        // pass without the check having run; resetting it here prevents that.
        SplashScreenActivity.isPreviewingVersion = false
        assertEquals(GuidanceActivity::class.java.name, splashRoute())
        assertTrue(SplashScreenActivity.isPreviewingVersion)
        assertTrue(SplashScreenActivity.hasNewVersion)
        // The latest version name the splash received from the server must be 1.1.0.
        assertEquals("1.1.0", SplashScreenActivity.latestVersionInfo?.versionName)
    }

    /** J1 branches: agreement not accepted, profile incomplete, signed in, signed out (one-key login unavailable). */
    @Test
    fun splashRoutesByStateAndFallsBackToLogin() {
        // Order matters: each step changes one piece of state and the next splash routes on all of
        // it together. Guidance seen but the agreement not accepted leads to the agreement screen.
        AppConfigMMKV.hasShowGuidance = true
        assertEquals(UserAgreementActivity::class.java.name, splashRoute())
        AppConfigMMKV.hasAgreedProtocol = true
        assertEquals(HomeActivity::class.java.name, splashRoute())
        // A height of 0.0 makes the same signed-in user's profile count as incomplete, so the
        // splash routes to UserInfoSetActivity.
        UserConfigMMKV.user = UserConfigMMKV.user!!.apply { height = 0.0 }
        assertEquals(UserInfoSetActivity::class.java.name, splashRoute())
        // Signed out last; with one-key login unavailable, the splash lands on LoginActivity.
        kit.signedOut()
        assertEquals(LoginActivity::class.java.name, splashRoute())
    }

    /** J2: three pages, "start" only on the third, which marks the guidance seen and opens the agreement. */
    @Test
    fun guidancePagesThenAgreement() {
        val activity = kit.open(GuidanceActivity::class.java)
        val pager = activity.findViewById<ViewPager2>(R.id.guidancePager)
        assertEquals(3, pager.adapter!!.itemCount)
        // On the first page the start button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.startUsing).visibility)
        // Index 2 is the last of the three pages. The looper is idled so the page change has run
        // before visibility is checked.
        pager.currentItem = 2
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startUsing).visibility)
        tap(activity, R.id.startUsing)
        assertTrue(AppConfigMMKV.hasShowGuidance)
        assertEquals(UserAgreementActivity::class.java.name, kit.nextStarted().component!!.className)
    }

    /** J3 + J4: the server's agreement text enables "agree"; the permission notice saves it and one-key login falls back to LoginActivity. */
    @Test
    fun agreeThenPermissionNoticeThenLogin() {
        kit.signedOut()
        val activity = kit.open(UserAgreementActivity::class.java)
        // Agree becomes enabled only once the agreement text is shown, so settle waits on
        // isEnabled and the content check follows.
        assertTrue(kit.settle { activity.findViewById<View>(R.id.agreeToUse).isEnabled })
        assertTrue(kit.text(activity, R.id.agreementContent).contains("health data that your watches upload"))
        tap(activity, R.id.agreeToUse)
        assertTrue(activity.isFinishing)
        // Robolectric records started activities but does not launch them, so the notice is built
        // by hand from the recorded intent.
        val notice = open<PermissionStatementActivity>(kit.nextStarted())
        // Agreeing on the first screen does not yet set hasAgreedProtocol; saving on the notice
        // sets it.
        assertFalse(AppConfigMMKV.hasAgreedProtocol)
        tap(notice, R.id.saveSetting)
        assertTrue(AppConfigMMKV.hasAgreedProtocol)
        assertEquals(LoginActivity::class.java.name, kit.awaitStarted()!!.component!!.className)
        assertTrue(notice.isFinishing)
    }

    /** J3: disagreeing asks again; still disagreeing quits. The agreement screen can't be left by Back. */
    @Test
    fun disagreeConfirmsThenQuits() {
        val activity = kit.open(UserAgreementActivity::class.java)
        // Back does not close the agreement screen; it shows ConfirmDisagreeDialog instead.
        activity.onBackPressedSupport()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(kit.dialog(activity) is ConfirmDisagreeDialog)
        assertFalse(activity.isFinishing)
        // Choosing to still disagree finishes the screen, and the flag stays false.
        kit.dialog(activity)!!.requireView().findViewById<View>(R.id.stillDisagree).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertFalse(AppConfigMMKV.hasAgreedProtocol)
    }

    /** J4: Back on phone login asks for the one-key page again; as it is unavailable, the login screen closes without another LoginActivity. */
    @Test
    fun loginBackWithoutOneKeyCloses() {
        kit.signedOut()
        val login = kit.open(LoginActivity::class.java)
        assertTrue(login.topFragment is LoginByPhoneFragment)
        login.onBackPressedSupport()
        // settle's result is not checked here because the next line asserts the same condition.
        kit.settle { login.isFinishing }
        assertTrue(login.isFinishing)
        // No activity was started, so closing the login screen did not open a new LoginActivity.
        assertEquals(null, org.robolectric.Shadows.shadowOf(kit.app).nextStartedActivity)
        assertTrue(login.findViewById<TextView>(R.id.agreement).text.contains("User Agreement"))
    }
}
