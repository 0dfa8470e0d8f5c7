/*
 * Screen where a WeChat user links a phone number to sign in. The user first requests an SMS code,
 * which starts a 60-second countdown on the button and blocks repeat requests while it runs. Phone
 * and code are then sent together with the WeChat ids to the login endpoint. On success the
 * returned user goes to the app's sign-in, and the task is replaced by the home screen, or by
 * profile setup when the profile is incomplete. Each request runs in the lifecycle scope, with a
 * progress dialog shown while it runs.
 */
package com.mellabex.health.wxapi

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.StringKit
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonApp
import com.mellabex.health.entity.User
import com.mellabex.health.entity.UserWXInfo
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * A WeChat account that has no user yet binds a phone (SMS code), which signs in (loginType 3).
 * Extra "arg1": the UserWXInfo as JSON.
 */
class AddWXPhoneNumActivity : CommonActivity() {

    /**
     * Parsed on first use, at login; a missing extra is parsed as an empty object instead of
     * failing.
     */
    private val wxInfo by lazy {
        JsonKit.getInstance().fromJson(intent.getStringExtra("arg1") ?: "{}", UserWXInfo::class.java)
    }

    /**
     * The countdown job; while it runs, further code requests are ignored.
     */
    private var authCodeGetJob: Job? = null

    override fun setViewLayout(): Int = R.layout.activity_add_wx_phone_num

    /**
     * Read from the input afresh on every access.
     */
    private val phone get() = findViewById<EditText>(R.id.phoneInput).text.toString()

    override fun bindEvent() {
        findViewById<View>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<View>(R.id.getAuthCode).setOnClickListener {
            if (authCodeGetJob?.isRunning() == true) return@setOnClickListener
            if (!StringKit.isPhone(phone)) {
                showErrorToast(R.string.plz_input_correct_phone_num)
                return@setOnClickListener
            }
            rxLifeScope.execute({
                // Request assembly is switched off, so the headers this call needs are added by
                // hand.
                postRequest("/user/login/sendSmsCode", hashMapOf("phone" to phone))
                    .setAssemblyEnabled(false)
                    .addHeader("appId", "YOUR_APP_ID")
                    .addHeader("appSecret", "YOUR_APP_SECRET")
                    .addHeader("country", HttpKit.currentCountry)
                    .addHeader("deviceFlag", "e")
                    .addHeader("lang", HttpKit.currentLanguage)
                    .addHeader("version", HttpKit.appVersionName)
                    .toParser(object : ResultBodyParser<String>() {})
                    .await()
                showSuccessToast(R.string.tip_auth_code_send_success)
                // The countdown starts only after the request succeeds, so a failure leaves the
                // button usable at once.
                startCountDown()
            }, null, { showProgressDialog(R.string.sending) }, { dismissProgressDialog() })
        }
        findViewById<View>(R.id.nextStep).setOnClickListener { bindAndLogin() }
    }

    private fun bindAndLogin() {
        val code = findViewById<EditText>(R.id.authCodeInput).text.toString()
        // Only emptiness is checked here; the phone format is checked only when a code is
        // requested.
        if (phone.isEmpty()) {
            showCenterToast(R.string.plz_input_phone_num)
            return
        }
        if (code.isEmpty()) {
            showCenterToast(R.string.plz_input_auth_code)
            return
        }
        rxLifeScope.execute({
            val params = hashMapOf<String, Any?>(
                "loginType" to 3,
                "wxOpenId" to wxInfo.openId,
                "unionid" to wxInfo.unionid,
                "phone" to phone,
                "smsVerifyCode" to code
            )
            val user = postRequest("/user/login/login", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyDataParser<User>() {}).await()
            (CommonApp.obtain() as App).onSignIn(user)
            // An incomplete profile sends the user to profile setup instead of home.
            val intent = Intent(this@AddWXPhoneNumActivity, if (user.isCompleteInfo) HomeActivity::class.java else UserInfoSetActivity::class.java)
            // New task plus clear task removes every earlier screen, so back does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }, null, { showProgressDialog(R.string.login_ing) }, { dismissProgressDialog() })
    }

    private fun startCountDown() {
        // Any earlier countdown is cancelled first, so two loops never write to the button.
        authCodeGetJob?.safeCancel()
        authCodeGetJob = rxLifeScope.launch {
            // Shows 60 down to 1, one second apart, then restores the button's normal label.
            repeat(60) {
                findViewById<TextView>(R.id.getAuthCode).text = "${60 - it}s${forString(R.string.auth_code_get_count_down)}"
                delay(1000)
            }
            findViewById<TextView>(R.id.getAuthCode).setText(R.string.get_auth_code)
        }
    }
}
