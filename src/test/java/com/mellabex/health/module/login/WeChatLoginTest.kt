/*
 * Feeds WXEntryActivity a WeChat auth response directly through onResp and follows what the app
 * does with the code. weChatAnswers builds the entry screen, hands it a SendAuth.Resp with the
 * given code and error code, and returns the screen. A code not yet linked to an account leads to
 * phone binding. After binding, the same code signs in directly, and a cancelled answer signs
 * nobody in.
 */
package com.mellabex.health.module.login

import android.content.Intent
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.launch.awaitStarted
import com.mellabex.health.module.launch.open
import com.mellabex.health.module.launch.settle
import com.mellabex.health.module.launch.signedOut
import com.mellabex.health.module.launch.tap
import com.mellabex.health.module.launch.toast
import com.mellabex.health.module.launch.type
import com.mellabex.health.wxapi.AddWXPhoneNumActivity
import com.mellabex.health.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.str

/** J7: WeChat's answer enters WXEntryActivity (here the test hands it the response with a code). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class WeChatLoginTest {

    private val kit = DataTestKit().signedOut()

    @After
    fun tearDown() = kit.stop()

    /**
     * errCode defaults to success, so only the cancel test passes its own.
     */
    private fun weChatAnswers(code: String?, errCode: Int = BaseResp.ErrCode.ERR_OK): WXEntryActivity {
        val entry = open<WXEntryActivity>(Intent(kit.app, WXEntryActivity::class.java))
        entry.onResp(SendAuth.Resp().apply { this.errCode = errCode; this.code = code })
        return entry
    }

    /** Not a user yet: bind a phone by SMS code, which signs in; next time WeChat alone signs in. */
    @Test
    fun newWeChatUserBindsPhoneThenSignsIn() {
        weChatAnswers("wx-code-1")
        // On the first answer no account is linked to this WeChat login, so the app opens the
        // phone-binding screen.
        val bind = open<AddWXPhoneNumActivity>(kit.awaitStarted()!!)
        type(bind, R.id.phoneInput, "13800000001")
        tap(bind, R.id.getAuthCode)
        assertTrue(kit.settle { kit.server.state.smsCode("13800000001") != null })
        type(bind, R.id.authCodeInput, kit.server.state.smsCode("13800000001")!!)
        tap(bind, R.id.nextStep)
        assertEquals(HomeActivity::class.java.name, kit.awaitStarted()?.component?.className)
        assertEquals("10001", UserConfigMMKV.user?.uid)
        // Binding stores a WeChat openid beginning with openid- on account 10001.
        assertTrue(synchronized(kit.server.state) { kit.server.state.user("10001")!!.str("wxOpenId") }!!.startsWith("openid-"))

        kit.signedOut()
        // The same code after signing out is now linked, so home opens without binding.
        weChatAnswers("wx-code-1")
        val home = kit.awaitStarted()!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Home is opened with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("10001", UserConfigMMKV.user?.uid)
    }

    /** Cancelled in WeChat: a toast, the screen closes, nobody is signed in. */
    @Test
    fun cancelledInWeChat() {
        // A cancelled answer carries no code.
        val entry = weChatAnswers(null, BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals(entry.getString(R.string.login_canceled), toast())
        assertTrue(entry.isFinishing)
        assertEquals(null, UserConfigMMKV.user)
    }
}
