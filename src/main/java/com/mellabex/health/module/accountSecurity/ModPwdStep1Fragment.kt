/*
 * Runs the first step of a password change. It shows the stored user's phone as read-only and asks
 * the server to send an SMS code to it. When the server accepts, a countdown runs on the button.
 * The next step gets only the typed code, and only once both fields are non-empty. The
 * authCodeGetJob field blocks new code requests while a countdown is running.
 */
package com.mellabex.health.module.accountSecurity

import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.StringKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import kotlinx.android.synthetic.main.fragment_mod_pwd_step1.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class ModPwdStep1Fragment : CommonFragment() {

    /**
     * This holds the countdown started after a successful send. While it runs, taps on getAuthCode
     * are ignored.
     */
    private var authCodeGetJob: Job? = null

    override fun setViewLayout(): Int {
        return R.layout.fragment_mod_pwd_step1
    }

    override fun initialize() {
        // If no user is stored, the field gets no phone, so the empty-phone check on nextStep
        // stops the flow.
        phoneInput.setText(UserConfigMMKV.user?.phone)
        phoneInput.isEnabled = false
        phoneInput.alpha = 0.5f
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        getAuthCode.setOnClickListener {
            // A null job gives null, not true, so the first tap is always let through.
            if (authCodeGetJob?.isRunning() != true) {
                // The lambdas after the request block show and dismiss a progress dialog around
                // it.
                rxLifeScope.execute({
                    val phone = phoneInput.text.toString()
                    if (!StringKit.isPhone(phone)) {
                        showErrorToast(R.string.plz_input_correct_phone_num)
                        return@execute
                    }
                    val result = postRequest(
                        "/user/login/sendResetSMS", hashMapOf(
                            "phone" to phone,
                            "type" to 7
                        ), false, false, CacheMode.ONLY_NETWORK
                    ).toParser(object : ResultBodyDataParser<Boolean>() {}).await()
                    // A false result or an invalid phone skips the countdown, so the button can be
                    // tapped again at once.
                    if (!result) {
                        showErrorToast(R.string.tip_auth_code_send_fail)
                        return@execute
                    }
                    startGetAuthCodeCountDownJob()
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }
        }
        nextStep.setOnClickListener {
            // Only emptiness is checked here; the format check is done only when a code is
            // requested.
            if (phoneInput.text.isNullOrEmpty()) {
                showCenterToast(R.string.plz_input_phone_num)
                return@setOnClickListener
            }
            if (authCodeInput.text.isNullOrEmpty()) {
                showCenterToast(R.string.plz_input_auth_code)
                return@setOnClickListener
            }
            start(ModPwdStep2Fragment().apply {
                // The code goes under "arg1". The phone is not passed on.
                arguments = bundleOf("arg1" to this@ModPwdStep1Fragment.authCodeInput.text.toString())
            })
        }
    }

    /** Shows a 60 second countdown on the auth code button, then restores its label. */
    private fun startGetAuthCodeCountDownJob() {
        // Cancelling first keeps two loops from writing the label at once.
        authCodeGetJob?.safeCancel()
        authCodeGetJob = rxLifeScope.launch {
            // i=0 shows "60s", and i=59 shows "1s". After sixty 1000 ms delays, the label is
            // restored.
            for (i in 0 until 60) {
                getAuthCode.text =
                    StringBuilder().append((60 - i).toString()).append("s")
                        .append(forString(R.string.auth_code_get_count_down)).toString()
                delay(1000L)
            }
            getAuthCode.setText(R.string.get_auth_code)
        }
    }
}
