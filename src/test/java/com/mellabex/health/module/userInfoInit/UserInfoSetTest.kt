/*
 * Walks the two-step profile setup against the kit's server. The @Before blanks the seed user's
 * sex, birthday, height and weight, and firstStep opens UserInfoSetActivity and waits for step
 * one. The tests then check both the server's record, always read under its lock, and
 * UserConfigMMKV's signed-in user. Each test stops the kit afterwards.
 */
package com.mellabex.health.module.userInfoInit

import android.content.Intent
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.module.launch.awaitStarted
import com.mellabex.health.module.launch.open
import com.mellabex.health.module.launch.settle
import com.mellabex.health.module.launch.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.str

/** The first profile after sign-in (gender and birthday, then body measures), and leaving it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class UserInfoSetTest {

    private val kit = DataTestKit()
    private val state = kit.server.state

    /** The seed account as a fresh account: no gender, birthday or measures yet. */
    @Before
    fun incompleteProfile() = synchronized(state) {
        state.user("10001")!!.apply {
            // With -1, an empty birthday and zero measures, the signed-in user's isCompleteInfo is
            // false, as firstStep asserts.
            addProperty("sex", -1); addProperty("birthday", ""); addProperty("height", 0.0); addProperty("weight", 0.0)
        }
        // JUnit needs the @Before method to return nothing. Without this, synchronized would
        // return the JsonObject from apply.
        Unit
    }

    @After
    fun tearDown() = kit.stop()

    private fun firstStep(): UserInfoSetActivity {
        val activity = kit.open(UserInfoSetActivity::class.java)
        assertTrue(kit.settle { activity.topFragment is UserInfoSet1Fragment })
        assertFalse(UserConfigMMKV.user!!.isCompleteInfo)
        return activity
    }

    /** J9: gender + birthday saved, then height/weight/waist saved, then home with a new task. */
    @Test
    fun completeProfileThenHome() {
        val activity = firstStep()
        // Pressing Next with no gender chosen stays on step one.
        tap(activity, R.id.oneStepLeft)
        assertTrue(activity.topFragment is UserInfoSet1Fragment)
        tap(activity, R.id.maleLayout)
        tap(activity, R.id.oneStepLeft)
        assertTrue(kit.settle { activity.topFragment is UserInfoSet2Fragment })
        assertEquals(1, synchronized(state) { state.user("10001")!!["sex"].asInt })
        // No date was picked, yet step one saves a non-empty birthday.
        assertTrue(synchronized(state) { state.user("10001")!!.str("birthday") }!!.isNotEmpty())
        // Submitting without changing the measures saves a height of 170.0.
        tap(activity, R.id.submit)
        val home = kit.awaitStarted()!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK makes home replace the setup screens rather than stack on them.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(170.0, synchronized(state) { state.user("10001")!!["height"].asDouble }, 0.0)
        assertTrue(UserConfigMMKV.user!!.isCompleteInfo)
    }

    /** Back on the first step signs out: the session ends on the server and the user is cleared. */
    @Test
    fun backOnFirstStepSignsOut() {
        val activity = firstStep()
        // The token is read before pressing back, because the user is cleared afterwards and the
        // token is the key for checking that the server dropped the session.
        val token = UserConfigMMKV.user!!.token
        tap(activity, R.id.appBarLeftButton)
        assertTrue(kit.settle { UserConfigMMKV.user == null })
        assertNull(synchronized(state) { state.sessions[token] })
    }

    /** A 401 (session expired on the server) clears the user and restarts at the launcher. */
    @Test
    fun sessionExpiryRestartsAtLauncher() {
        val activity = firstStep()
        // With every session dropped, the save that step one sends gets a 401.
        synchronized(state) { state.sessions.clear() }
        tap(activity, R.id.maleLayout)
        tap(activity, R.id.oneStepLeft)
        assertTrue(kit.settle { UserConfigMMKV.user == null })
        assertEquals(SplashScreenActivity::class.java.name, kit.awaitStarted()?.component?.className)
    }
}
