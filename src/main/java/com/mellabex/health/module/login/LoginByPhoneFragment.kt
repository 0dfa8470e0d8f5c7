/*
 * Drives phone-number login, switching one screen between an SMS-code form and a password form
 * with isAuthCodeLogin. Requests for a code and both login requests run in rxLifeScope, with a
 * progress dialog shown while each one is in flight. A successful code request starts a 60-second
 * countdown job, and taps on the code button are ignored while that job runs. Both login paths
 * post to the same login endpoint, pass the returned User to App.onSignIn, open the next screen
 * and finish the activity. Password and WeChat logins need the agreement box checked, or they are
 * confirmed through AgreeGuideDialogFragment.
 */
package com.mellabex.health.module.login

import android.content.Intent
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.StringKit
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.User
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.pwdInputStyleChange
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.wxapi.WXEntryActivity
import kotlinx.android.synthetic.main.fragment_login_by_phone.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class LoginByPhoneFragment : CommonFragment() {

    /**
     * The cast is lazy, so it only fails, with a ClassCastException, if the host activity is not a
     * LoginActivity when this property is first read.
     */
    private val aty by lazy { supportActivity as LoginActivity }

    override fun setViewLayout() = R.layout.fragment_login_by_phone

    /**
     * Every listener reads this flag to decide which input layout is visible and which login
     * method the login button calls.
     */
    private var isAuthCodeLogin = true

    override fun initialize() {
        agreement.setText(aty.getAgreementSpannable(agreement.text.toString()))
        // Without LinkMovementMethod, the clickable spans in the agreement text would not respond
        // to taps.
        agreement.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
        switchLoginBtn.setOnClickListener {
            isAuthCodeLogin = !isAuthCodeLogin
            authCodeInputLayout.visibility = if (isAuthCodeLogin) View.VISIBLE else View.GONE
            pwdInputLayout.visibility = if (isAuthCodeLogin) View.GONE else View.VISIBLE
            switchLoginBtn.setText(if (isAuthCodeLogin) R.string.login_by_pwd else R.string.login_by_auth_code)
        }
        pwdPreviewIcon.setOnClickListener { pwdInputStyleChange(pwdInput, pwdPreviewIcon) }
        getAuthCode.setOnClickListener {
            // A null or finished countdown job lets the request go ahead, so repeat requests are
            // blocked only while the countdown is running.
            if (authCodeGetJob?.isRunning() != true) {
                rxLifeScope.execute({
                    val phoneNum = phoneInput.text.toString()
                    val phoneNumFormat = StringKit.isPhone(phoneNum)
                    // An invalid number shows a toast, and return@execute leaves the block before
                    // any network call is made.
                    if (!phoneNumFormat) {
                        showErrorToast(R.string.plz_input_correct_phone_num)
                        return@execute
                    }
                    // Assembly is disabled, so the shared request parameters are not added
                    // automatically; this request sets every header it needs explicitly.
                    postRequest("/user/login/sendSmsCode", hashMapOf("phone" to phoneNum))
                        .setAssemblyEnabled(false)
                        .addHeader("appId", "YOUR_APP_ID")
                        .addHeader("appSecret", "YOUR_APP_SECRET")
                        .addHeader("country", HttpKit.currentCountry)
                        .addHeader("deviceFlag", "e")
                        .addHeader("lang", HttpKit.currentLanguage)
                        .addHeader("version", HttpKit.appVersionName)
                        .toParser(object : ResultBodyParser<String>() {})
                        .await()
                    // These steps run only after await returns; if the request fails, it throws,
                    // and neither the toast nor the countdown happens.
                    showSuccessToast(R.string.tip_auth_code_send_success)
                    startGetAuthCodeCountDownJob()
                }, null, { showProgressDialog(R.string.sending) }, { dismissProgressDialog() })
            }
        }
        emailLoginBtn.setOnClickListener { replaceFragment(LoginByEmailFragment(), false) }
        loginBtn.setOnClickListener { if (isAuthCodeLogin) loginByAuthCode() else loginByPwd() }
        loginByWeChat.setOnClickListener {
            // WeChat login is allowed only after the agreement is accepted. Otherwise the dialog's
            // callback ticks the box and then continues with the login.
            if (agreementCheck.isChecked) {
                WXEntryActivity.sendWeChatLoginRep()
            } else {
                AgreeGuideDialogFragment.show(parentFragmentManager) {
                    agreementCheck.isChecked = true
                    WXEntryActivity.sendWeChatLoginRep()
                }
            }
        }
        questionBtn.setOnClickListener { start(LoginQuestionFragment()) }
    }

    private fun loginByAuthCode() {
        // The checks run in order and stop at the first missing field, so an empty phone number is
        // reported even when the code is also empty.
        if (phoneInput.text.isNullOrEmpty()) {
            showCenterToast(R.string.plz_input_phone_num)
            return
        }
        if (authCodeInput.text.isNullOrEmpty()) {
            showCenterToast(R.string.plz_input_auth_code)
            return
        }
        if (agreementCheck.isChecked) {
            authCodeLogin()
        } else {
            AgreeGuideDialogFragment.show(parentFragmentManager) {
                agreementCheck.isChecked = true
                authCodeLogin()
            }
        }
    }

    private fun loginByPwd() {
        if (phoneInput.text.isNullOrEmpty()) {
            showCenterToast(R.string.plz_input_phone_num)
            return
        }
        if (pwdInput.text.isNullOrEmpty()) {
            showCenterToast(R.string.plz_input_pwd)
            return
        }
        // The length must be between 6 and 16 inclusive: 5 characters are rejected, while 6 and 16
        // are accepted.
        if (pwdInput.text.toString().length !in 6..16) {
            showCenterToast(R.string.pwd_length_invalid)
            return
        }
        if (agreementCheck.isChecked) {
            pwdLogin()
        } else {
            AgreeGuideDialogFragment.show(parentFragmentManager) {
                agreementCheck.isChecked = true
                pwdLogin()
            }
        }
    }

    private fun authCodeLogin(): Job {
        return rxLifeScope.execute({
            val params = HashMap<String, Any>()
            // The loginType value is what separates this request from pwdLogin, which sends 1 to
            // the same endpoint.
            params["loginType"] = 2
            params["smsVerifyCode"] = authCodeInput.text.toString()
            params["phone"] = phoneInput.text.toString()
            // With this cache mode, the response always comes from the network and never from the
            // cache.
            val user = postRequest(
                "/user/login/login",
                params,
                false,
                false,
                CacheMode.ONLY_NETWORK
            ).toParser(object : ResultBodyDataParser<User>() {}).await()
            (CommonApp.obtain() as App).onSignIn(user)
            // A user with isCompleteInfo set goes to HomeActivity; otherwise UserInfoSetActivity
            // opens so the profile can be filled in.
            startActivity(
                Intent(
                    supportActivity, if (user.isCompleteInfo) HomeActivity::class.java
                    else UserInfoSetActivity::class.java
                )
            )
            // Finishing the activity takes the login screens off the back stack after sign-in.
            supportActivity.finish()
        }, null, {
            showProgressDialog(R.string.login_ing)
        }, {
            dismissProgressDialog()
        })
    }

    private fun pwdLogin(): Job {
        return rxLifeScope.execute({
            val params = HashMap<String, Any>()
            params["loginType"] = 1
            params["password"] = pwdInput.text.toString()
            params["phone"] = phoneInput.text.toString()
            // Unlike the code login, this request falls back to a cached response if the network
            // request fails.
            val user = postRequest(
                "/user/login/login",
                params,
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<User>() {}).await()
            (CommonApp.obtain() as App).onSignIn(user)
            startActivity(
                Intent(
                    supportActivity, if (user.isCompleteInfo) HomeActivity::class.java
                    else UserInfoSetActivity::class.java
                )
            )
            supportActivity.finish()
        }, null, {
            showProgressDialog(R.string.login_ing)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * The field holds only the countdown job, not the send request, and the guard in bindEvent
     * checks it.
     */
    private var authCodeGetJob: Job? = null

    // Counts down 60 seconds on the button before another code can be requested
    private fun startGetAuthCodeCountDownJob() {
        // Cancelling first stops two countdown loops from writing to the button text at the same
        // time.
        authCodeGetJob?.safeCancel()
        authCodeGetJob = rxLifeScope.launch {
            for (i in 0 until 60) {
                // On the first pass, i is 0 and the button shows "60s" plus the suffix; on the
                // last pass, i is 59 and it shows "1s".
                getAuthCode.text =
                    (60 - i).toString() + "s" + R.string.auth_code_get_count_down.forString()
                delay(1000)
            }
            // The original label comes back only after the loop ends; if the job is cancelled, the
            // button keeps the last count it showed.
            getAuthCode.setText(R.string.get_auth_code)
        }
    }
}
