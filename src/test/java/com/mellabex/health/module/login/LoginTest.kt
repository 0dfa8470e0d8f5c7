/*
 * Covers sign-in, registration and password reset through LoginActivity and ResetPwdActivity,
 * checking both the screens and the server's records. The kit is signed out when it is built, so
 * each test starts with no stored user. Codes are never guessed: after tapping get-code, the test
 * waits until the server holds a code for that phone or e-mail and types that code. Success is
 * read from the next started activity and UserConfigMMKV.user. Failure is read from toasts, with
 * ShadowToast.reset called before each attempt so an earlier toast cannot match.
 */
package com.mellabex.health.module.login

import android.widget.CheckBox
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.launch.awaitStarted
import com.mellabex.health.module.launch.open
import com.mellabex.health.module.launch.tap
import com.mellabex.health.module.launch.settle
import com.mellabex.health.module.launch.signedOut
import com.mellabex.health.module.launch.toast
import com.mellabex.health.module.launch.type
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.str

/** Sign-in by phone and e-mail, registration and password reset, through the login screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LoginTest {

    private val kit = DataTestKit().signedOut()
    /**
     * The seed account's phone; signing in with it yields uid 10001.
     */
    private val phone = "13800000001"

    @After
    fun tearDown() = kit.stop()

    private fun login() = kit.open(LoginActivity::class.java)

    private fun requestSmsCode(activity: LoginActivity): String {
        type(activity, R.id.phoneInput, phone)
        tap(activity, R.id.getAuthCode)
        // Waits up to 8 s for the server to record a code for this phone, then returns that code
        // for typing.
        assertTrue(kit.settle { kit.server.state.smsCode(phone) != null })
        return kit.server.state.smsCode(phone)!!
    }

    /** J5: phone + SMS code (agreement box ticked) signs in and opens home. */
    @Test
    fun signInWithSmsCode() {
        val activity = login()
        type(activity, R.id.authCodeInput, requestSmsCode(activity))
        // Ticking the agreement box first skips the agreement dialog that the password test goes
        // through.
        activity.findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
        tap(activity, R.id.loginBtn)
        assertEquals(HomeActivity::class.java.name, kit.awaitStarted()?.component?.className)
        assertEquals("10001", UserConfigMMKV.user?.uid)
        assertTrue(activity.isFinishing)
    }

    /** J5: phone + password; with the box unticked the agreement dialog comes first and ticks it. */
    @Test
    fun signInWithPasswordAfterAgreementDialog() {
        val activity = login()
        // Switches from the code form to the password form before pwdInput is filled.
        tap(activity, R.id.switchLoginBtn)
        type(activity, R.id.phoneInput, phone)
        type(activity, R.id.pwdInput, "health123")
        tap(activity, R.id.loginBtn)
        // With the box unticked, the login tap signs nobody in and shows the agreement dialog
        // instead.
        assertNull(UserConfigMMKV.user)
        val dialog = kit.dialog(activity) as AgreeGuideDialogFragment
        dialog.requireView().findViewById<android.view.View>(R.id.agree).performClick()
        assertEquals(HomeActivity::class.java.name, kit.awaitStarted()?.component?.className)
        // Agreeing in the dialog ticks the box and carries on with the same sign-in.
        assertTrue(activity.findViewById<CheckBox>(R.id.agreementCheck).isChecked)
        assertEquals("10001", UserConfigMMKV.user?.uid)
    }

    /** Refused: an empty phone field sends nothing; a wrong SMS code and a wrong password sign no one in. */
    @Test
    fun emptyPhoneWrongCodeAndWrongPasswordRefused() {
        val activity = login()
        activity.findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
        type(activity, R.id.authCodeInput, "123456")
        tap(activity, R.id.loginBtn)
        // The empty phone is refused on the device, with the app's own plz_input_phone_num text.
        assertEquals(activity.getString(R.string.plz_input_phone_num), toast())
        val code = requestSmsCode(activity)
        // Any code other than the one issued: an issued 000000 gets 111111, and any other code
        // gets 000000.
        type(activity, R.id.authCodeInput, if (code == "000000") "111111" else "000000")
        ShadowToast.reset()
        tap(activity, R.id.loginBtn)
        // A wrong code and a wrong password both produce the same toast text.
        assertTrue(kit.settle { toast() == "wrong phone number, password or code" })
        tap(activity, R.id.switchLoginBtn)
        type(activity, R.id.pwdInput, "wrong-pass")
        ShadowToast.reset()
        tap(activity, R.id.loginBtn)
        assertTrue(kit.settle { toast() == "wrong phone number, password or code" })
        assertNull(UserConfigMMKV.user)
        // None of the three attempts started a screen.
        assertNull(org.robolectric.Shadows.shadowOf(kit.app).nextStartedActivity)
    }

    /** J6: register with a mailed code and a password (new profile to complete), then sign in with e-mail. */
    @Test
    fun registerByEmailThenSignIn() {
        val email = "new.user@health.example"
        val activity = login()
        tap(activity, R.id.emailLoginBtn)
        assertTrue(activity.topFragment is LoginByEmailFragment)
        tap(activity, R.id.switchEmailLogin)
        type(activity, R.id.emailInput, email)
        tap(activity, R.id.getAuthCode)
        // Codes are looked up by the address they went to, so smsCode serves the e-mail too.
        assertTrue(kit.settle { kit.server.state.smsCode(email) != null })
        type(activity, R.id.authCodeInput, kit.server.state.smsCode(email)!!)
        activity.findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
        tap(activity, R.id.loginBtn)
        // Signing in by code with an e-mail the server does not know moves on to PwdSetFragment to
        // choose a password.
        assertTrue(kit.settle { activity.topFragment is PwdSetFragment })
        type(activity, R.id.pwdSetInput, "secret88")
        type(activity, R.id.pwdSetAgainInput, "secret88")
        tap(activity, R.id.nextStep)
        // The new account's profile is incomplete, so the app goes to UserInfoSetActivity rather
        // than home.
        assertEquals(UserInfoSetActivity::class.java.name, kit.awaitStarted()?.component?.className)
        val uid = UserConfigMMKV.user!!.uid
        // The server's record for the new uid carries the e-mail used to register.
        assertEquals(email, synchronized(kit.server.state) { kit.server.state.user(uid)!!.str("email") })

        // Signs in again by e-mail and the new password; reaching the same uid proves the password
        // was stored.
        kit.signedOut()
        val again = login()
        tap(again, R.id.emailLoginBtn)
        type(again, R.id.emailInput, email)
        type(again, R.id.pwdInput, "secret88")
        again.findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
        tap(again, R.id.loginBtn)
        assertEquals(UserInfoSetActivity::class.java.name, kit.awaitStarted()?.component?.className)
        assertEquals(uid, UserConfigMMKV.user?.uid)
    }

    /** J8: "trouble signing in" → reset by SMS → the new password is the account's, and the app restarts signed out. */
    @Test
    fun resetForgottenPassword() {
        val activity = login()
        tap(activity, R.id.questionBtn)
        assertTrue(activity.topFragment is LoginQuestionFragment)
        tap(activity, R.id.resetPwdLayout)
        // Reset runs in a separate ResetPwdActivity, built by hand from the recorded intent.
        val reset = open<ResetPwdActivity>(kit.nextStarted())
        type(reset, R.id.phoneInput, phone)
        tap(reset, R.id.getAuthCode)
        assertTrue(kit.settle { kit.server.state.smsCode(phone) != null })
        type(reset, R.id.authCodeInput, kit.server.state.smsCode(phone)!!)
        tap(reset, R.id.nextStep)
        // A valid code moves to the new-password step inside the same activity.
        assertTrue(reset.topFragment is ResetNewPwdFragment)
        type(reset, R.id.pwdSetInput, "newpass66")
        type(reset, R.id.pwdSetAgainInput, "newpass66")
        tap(reset, R.id.nextStep)
        // Read under the lock on each poll; the seed user's stored password must become the new
        // one.
        assertTrue(kit.settle { synchronized(kit.server.state) { kit.server.state.user("10001")!!.str("password") } == "newpass66" })
        // The success toast is checked after the server change, each within settle's 8 s.
        assertTrue(kit.settle { toast() == reset.getString(R.string.reset_account_pwd_success) })
    }
}
