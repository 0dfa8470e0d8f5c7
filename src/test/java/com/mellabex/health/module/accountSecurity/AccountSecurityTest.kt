/*
 * Drives the account-security screens end to end under Robolectric against the fake server run by
 * DataTestKit for user 10001, and checks both the server's stored state and the local session. The
 * helpers act on the top fragment of a CommonActivity by typing, clicking and reading views.
 * kit.idle takes a condition and its result is asserted, so it reports whether the condition came
 * true. Each successful password path ends in assertSignedOut.
 */
package com.mellabex.health.module.accountSecurity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.mine.confirmShown
import com.mellabex.health.module.home.mine.open
import com.mellabex.health.module.home.mine.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.str

/** J20: account security — change the password by the old one or by SMS, close the account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccountSecurityTest {

    private val kit = DataTestKit("10001")

    @After
    fun tearDown() = kit.stop()

    /**
     * Reads the stored password of user 10001 while holding the state's monitor; it is null once
     * the account is gone.
     */
    private fun password() = synchronized(kit.server.state) { kit.server.state.user("10001")!!.str("password") }

    /**
     * The lookups below fail if the top fragment is not a Fragment.
     */
    private fun top(a: CommonActivity) = a.topFragment as Fragment
    private fun view(a: CommonActivity, id: Int): View = top(a).requireView().findViewById(id)
    private fun type(a: CommonActivity, id: Int, text: String) = (view(a, id) as EditText).setText(text)
    /**
     * Every click lets queued work run before the test goes on.
     */
    private fun click(a: CommonActivity, id: Int) { view(a, id).performClick(); kit.idle { true } }

    /**
     * Prefers the text of a custom toast view's toastText, falling back to a plain toast's text.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()

    /** Sign-out ends with the user cleared and the launch screen started by the launcher's Intent. */
    private fun assertSignedOut() {
        assertTrue(kit.idle { UserConfigMMKV.user == null })
        val launch = kit.app.packageManager.getLaunchIntentForPackage(kit.app.packageName)
        // A missing launcher intent fails here rather than in the search below.
        assertNotNull(launch)
        // Drains started intents one by one until one targets the launcher's component;
        // generateSequence ends at the first null.
        assertTrue(kit.idle { generateSequence { shadowOf(kit.app).nextStartedActivity }.any { it.component == launch!!.component } })
    }

    private fun byOldPassword(old: String, new: String): ModPwdActivity {
        // open waits until the top fragment has its view.
        val a = kit.open(ModPwdActivity::class.java) { (it.topFragment as? Fragment)?.view != null }
        type(a, R.id.oldPwdInput, old)
        type(a, R.id.newPwdInput, new)
        click(a, R.id.commit)
        return a
    }

    @Test
    fun securityPageShowsTheAccountAndOpensItsScreens() {
        val a = kit.open(AccountSecurityActivity::class.java) { (it.topFragment as? Fragment)?.view != null }
        val list = a.findViewById<RecyclerView>(R.id.accountSecurityRecyclerView)
        // The WeChat status turns to to_bind once the account data has loaded.
        assertTrue(kit.idle { kit.text(a, R.id.wechatBindStatus) == a.getString(R.string.to_bind) })
        // Measure and layout are run by hand so the RecyclerView creates its rows for getChildAt.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Row 0 shows the bound phone, and row 1 shows that a password is set.
        assertEquals("13800000001", list.getChildAt(0).findViewById<TextView>(R.id.funExtra).text.toString())
        assertEquals(a.getString(R.string.set_ed), list.getChildAt(1).findViewById<TextView>(R.id.funExtra).text.toString())
        list.getChildAt(1).performClick()
        // Clicking the password row starts ModPwdActivity.
        assertEquals(ModPwdActivity::class.java.name, kit.nextStarted().component!!.className)
        // not bound yet, and a phone is bound: binding goes to WeChat, which is not installed here
        kit.tap(a, R.id.weChatBindLayout)
        assertEquals(a.getString(R.string.plze_install_we_chat_first), toast())
        kit.tap(a, R.id.logout)
        // Logout opens the confirmation fragment instead of signing out at once.
        assertTrue(top(a) is LogOutConfirmFragment)
    }

    @Test
    fun passwordChangedByTheOldOneSignsOut() {
        // health123 is the stored password, as the refusal test asserts it stays.
        byOldPassword("health123", "health789")
        assertTrue(kit.idle { password() == "health789" })
        assertSignedOut()
    }

    @Test
    fun aTooShortNewPasswordOrAWrongOldOneIsRefused() {
        // 12345 is too short and is refused with the format hint.
        val a = byOldPassword("health123", "12345")
        assertEquals(a.getString(R.string.hint_pwd_format), toast())
        // A wrong old password with a valid new one is refused with mod_pwd_fail.
        byOldPassword("wrong-one", "health789")
        assertTrue(kit.idle { toast() == a.getString(R.string.mod_pwd_fail) })
        // Neither attempt changed the stored password or signed the user out.
        assertEquals("health123", password())
        assertNotNull(UserConfigMMKV.user)
    }

    @Test
    fun passwordResetBySmsCodeAndAWrongCodeIsNotReportedAsSuccess() {
        val a = kit.open(ModPwdActivity::class.java) { (it.topFragment as? Fragment)?.view != null }
        // Switches to the SMS route, whose first step asks for the phone and code.
        click(a, R.id.modByAuthCode)
        assertTrue(top(a) is ModPwdStep1Fragment)
        // The phone field is prefilled with the bound number.
        assertEquals("13800000001", (view(a, R.id.phoneInput) as EditText).text.toString())
        click(a, R.id.getAuthCode)
        // The fake server records the code it sent, which is read back below.
        assertTrue(kit.idle { kit.server.state.smsCode("13800000001") != null })
        // 000000 stands for a code other than the one sent.
        type(a, R.id.authCodeInput, "000000")
        click(a, R.id.nextStep)
        type(a, R.id.pwdInput1, "health789"); type(a, R.id.pwdInput2, "health789")
        click(a, R.id.commit)
        assertTrue(kit.idle { toast() == "wrong verification code" })
        // The wrong code left the password and the session unchanged.
        assertEquals("health123", password())
        assertNotNull(UserConfigMMKV.user)

        // Back returns to the step with the code input, where the real code is entered.
        a.onBackPressedSupport(); kit.idle { true }
        type(a, R.id.authCodeInput, kit.server.state.smsCode("13800000001")!!)
        click(a, R.id.nextStep)
        type(a, R.id.pwdInput1, "health789"); type(a, R.id.pwdInput2, "health789")
        click(a, R.id.commit)
        assertTrue(kit.idle { password() == "health789" })
        assertSignedOut()
    }

    @Test
    fun closingTheAccountSignsOut() {
        val a = kit.open(AccountSecurityActivity::class.java) { (it.topFragment as? Fragment)?.view != null }
        // The logout screen offers account closing next to signing out.
        click(a, R.id.logout)
        click(a, R.id.cancelAccount)
        // Closing needs one more confirmation before the request goes out.
        kit.confirmShown(a)
        // A null password means the fake server no longer has the user.
        assertTrue(kit.idle { password() == null })
        assertSignedOut()
    }
}
