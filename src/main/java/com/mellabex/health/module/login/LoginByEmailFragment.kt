/*
 * Drives the email screen of the login flow, switching one layout between password sign-in and
 * registration by mail code. bindEvent wires the controls, and the shared isRegister flag decides
 * which input is visible, what the main button says and whether its click goes to
 * registerByAuthCode or loginByPwd. A successful code send starts a 60-second countdown whose Job
 * is kept so further taps are ignored while it runs. Both paths need the agreement checkbox; when
 * it is unticked, a guide dialog ticks it and then continues the action.
 */
package com.mellabex.health.module.login

import android.content.Intent
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.google.android.material.button.MaterialButton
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
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.pwdInputStyleChange
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.wxapi.WXEntryActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class LoginByEmailFragment : CommonFragment() {
    /**
     * Holds the countdown coroutine only; it is assigned after a code has been sent, so it stays
     * null until the first successful send.
     */
    private var authCodeGetJob: Job? = null
    /**
     * The cast means this fragment must be hosted by LoginActivity, or the first access throws
     * ClassCastException.
     */
    private val aty by lazy { supportActivity as LoginActivity }

    /**
     * False means password login mode, true means registration by mail code; flipped only by the
     * switchEmailLogin button.
     */
    private var isRegister = false

    override fun initialize() {
        val agreement = requireView().findViewById<TextView>(R.id.agreement)
        agreement.text = aty.getAgreementSpannable(agreement.text.toString())
        // Without LinkMovementMethod, the clickable spans returned by getAgreementSpannable would
        // render but not respond to taps.
        agreement.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<View>(R.id.phoneLoginBtn).setOnClickListener {
            replaceFragment(LoginByPhoneFragment(), false)
        }

        requireView().findViewById<View>(R.id.switchEmailLogin).setOnClickListener {
            // The flag drives the visibility and labels below and the loginBtn dispatch, so they
            // always change together here.
            isRegister = !isRegister
            requireView().findViewById<View>(R.id.authCodeInputLayout).isVisible = isRegister
            requireView().findViewById<View>(R.id.pwdInputLayout).isVisible = !isRegister

            requireView().findViewById<MaterialButton>(R.id.switchEmailLogin)
                .setText(if (isRegister) R.string.to_login else R.string.email_register)
            requireView().findViewById<MaterialButton>(R.id.loginBtn)
                .setText(if (isRegister) R.string.register else R.string.login)
        }

        requireView().findViewById<View>(R.id.pwdPreviewIcon).setOnClickListener {
            pwdInputStyleChange(
                requireView().findViewById<EditText>(R.id.pwdInput),
                requireView().findViewById<ImageView>(R.id.pwdPreviewIcon)
            )
        }

        requireView().findViewById<View>(R.id.getAuthCode).setOnClickListener {
            // A running countdown blocks re-sending; once the 60 ticks finish, the job completes
            // and taps work again.
            if (authCodeGetJob?.isRunning() == true) return@setOnClickListener
            // Only an empty field is rejected here; no email format check is made before sending.
            if (requireView().findViewById<EditText>(R.id.emailInput).text.isNullOrEmpty()) {
                showCenterToast(R.string.plz_input_email)
                return@setOnClickListener
            }
            rxLifeScope.execute(
                {
                    val email =
                        requireView().findViewById<EditText>(R.id.emailInput).text.toString()
                    // Sent without the common request assembly, so the headers are set here
                    postRequest("/user/login/sendMailCode", hashMapOf("email" to email))
                        .setAssemblyEnabled(false)
                        .addHeader("appId", "YOUR_APP_ID")
                        .addHeader("appSecret", "YOUR_APP_SECRET")
                        .addHeader("country", HttpKit.currentCountry)
                        .addHeader("deviceFlag", "e")
                        .addHeader("lang", HttpKit.currentLanguage)
                        .addHeader("version", HttpKit.appVersionName)
                        .toParser(object : ResultBodyParser<String>() {})
                        .await()

                    // The countdown starts only after await returns, so a failed send leaves the
                    // button free for another try.
                    showSuccessToast(R.string.tip_email_auth_code_send_success)
                    startGetAuthCodeCountDownJob()
                },
                null,
                { showProgressDialog(R.string.operating) },
                { dismissProgressDialog() }
            )
        }

        requireView().findViewById<View>(R.id.loginBtn).setOnClickListener {
            if (isRegister) {
                registerByAuthCode()
            } else {
                loginByPwd()
            }
        }

        requireView().findViewById<View>(R.id.loginByWeChat).setOnClickListener {
            if (requireView().findViewById<CheckBox>(R.id.agreementCheck).isChecked) {
                WXEntryActivity.sendWeChatLoginRep()
            } else {
                AgreeGuideDialogFragment.show(parentFragmentManager) {
                    requireView().findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
                    WXEntryActivity.sendWeChatLoginRep()
                }
            }
        }
    }

    private fun registerByAuthCode() {
        val email = requireView().findViewById<EditText>(R.id.emailInput).text?.toString()
        if (email.isNullOrEmpty()) {
            showErrorToast(R.string.plz_input_email)
            return
        }

        val code = requireView().findViewById<EditText>(R.id.authCodeInput).text?.toString()
        if (code.isNullOrEmpty()) {
            showErrorToast(R.string.plz_input_auth_code)
            return
        }

        rxLifeScope.launch {
            val resp = getRequest(
                "/user/login/mailCodeVerify",
                hashMapOf("email" to email, "verifyCode" to code),
            ).toParser(object : ResultBodyParser<Any>() {}).tryAwait()
            // tryAwait yields null on failure, so this check treats a network error and any
            // non-200 code the same way, as a wrong code.
            if (resp?.code != 200) {
                showErrorToast(R.string.auth_code_error)
                return@launch
            }
            val fragment = PwdSetFragment().apply {
                // The email and the verified code are handed on to PwdSetFragment under these
                // argument keys.
                arguments = bundleOf("arg1" to email, "arg2" to code)
            }
            // The code is verified before the agreement is checked, so the dialog appears only for
            // a code that passed.
            if (requireView().findViewById<CheckBox>(R.id.agreementCheck).isChecked) {
                start(fragment)
            } else {
                AgreeGuideDialogFragment.show(
                    parentFragmentManager,
                    R.string.content_agree_guide_by_register
                ) {
                    requireView().findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
                    start(fragment)
                }
            }
        }
    }

    private fun loginByPwd() {
        val email = requireView().findViewById<EditText>(R.id.emailInput).text?.toString()
        if (email.isNullOrEmpty()) {
            showCenterToast(R.string.plz_input_email)
            return
        }

        val pwd = requireView().findViewById<EditText>(R.id.pwdInput).text?.toString()
        if (pwd.isNullOrEmpty()) {
            showCenterToast(R.string.plz_input_pwd)
            return
        }
        // The range is inclusive: a 5-character password is rejected, while 6 and 16 characters
        // pass.
        if (pwd.length !in 6..16) {
            showCenterToast(R.string.pwd_length_invalid)
            return
        }

        if (requireView().findViewById<CheckBox>(R.id.agreementCheck).isChecked) {
            login()
        } else {
            // On confirmation, the callback ticks the box itself so later attempts skip the
            // dialog, then logs in.
            AgreeGuideDialogFragment.show(parentFragmentManager) {
                requireView().findViewById<CheckBox>(R.id.agreementCheck).isChecked = true
                login()
            }
        }
    }

    private fun login() {
        rxLifeScope.execute(
            {
                // The email and password are read again from the views at request time rather than
                // passed in from loginByPwd.
                val user = postRequest(
                    "/user/login/login",
                    hashMapOf(
                        "loginType" to 6,
                        "email" to requireView().findViewById<EditText>(R.id.emailInput).text.toString(),
                        "password" to requireView().findViewById<EditText>(R.id.pwdInput).text.toString(),
                    ),
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyDataParser<User>() {}).await()
                (CommonApp.obtain() as App).onSignIn(user)
                // A user whose profile is not complete is sent to UserInfoSetActivity instead of
                // the home screen.
                val target =
                    if (user.isCompleteInfo) HomeActivity::class.java else UserInfoSetActivity::class.java
                startActivity(Intent(supportActivity, target))
                // Finishing the host activity keeps back navigation from returning to the login
                // screens after sign-in.
                supportActivity.finish()
            },
            null,
            { showProgressDialog(R.string.login_ing) },
            { dismissProgressDialog() }
        )
    }

    private fun startGetAuthCodeCountDownJob() {
        // Cancelling any earlier countdown first keeps two jobs from writing to the same button
        // text.
        authCodeGetJob?.safeCancel()
        authCodeGetJob = rxLifeScope.launch {
            // it runs from 0 to 59, so the label shows 60s down to 1s, with each value held for
            // one second.
            repeat(60) {
                requireView().findViewById<TextView>(R.id.getAuthCode).run {
                    text =
                        (60 - it).toString() + "s" + forString(R.string.auth_code_get_count_down)
                }
                delay(1000)
            }
            // After the last tick, the button text returns to its normal label, and the completed
            // job no longer blocks clicks.
            requireView().findViewById<TextView>(R.id.getAuthCode).setText(R.string.get_auth_code)
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_login_by_email
}
