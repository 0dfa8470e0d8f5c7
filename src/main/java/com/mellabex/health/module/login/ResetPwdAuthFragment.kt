/*
 * First step of a password reset: the user enters a phone number, asks for an SMS code and types
 * it in before moving on. The code button checks the phone, posts a send request and, on success,
 * starts a 60-second countdown shown on that same button. While that countdown job runs, further
 * taps are ignored. The next-step button stores phone and code on the host ResetPwdActivity and
 * then starts ResetNewPwdFragment.
 */
package com.mellabex.health.module.login

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.StringKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser

/**
 * 重置密码 第一步 输入手机号
 */
class ResetPwdAuthFragment : CommonFragment() {

    /**
     * The cast runs lazily, on the first click that needs it, and throws if the host is not a
     * ResetPwdActivity.
     */
    private val aty: ResetPwdActivity by lazy {
        supportActivity as ResetPwdActivity
    }

    /**
     * Holds the countdown job; while it is running, new code requests are ignored.
     */
    private var authCodeGetJob: Job? = null

    override fun setViewLayout() = R.layout.fragment_reset_pwd_auth


    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.getAuthCode).setOnClickListener {
            if (authCodeGetJob?.isRunning() == true) {
                return@setOnClickListener
            }
            rxLifeScope.execute({
                val phone = requireView().findViewById<EditText>(R.id.phoneInput).text.toString()
                // An invalid phone shows an error and leaves the block, so no request is sent.
                if(!StringKit.isPhone(phone)){
                    showErrorToast(R.string.plz_input_correct_phone_num)
                    return@execute
                }
                // Type 7 marks the reset-password code; the reply is parsed as a Boolean telling
                // whether the SMS was sent.
                val ret = postRequest("/user/login/sendResetSMS", hashMapOf(
                        "phone" to phone,
                        "type" to 7                 // 重置密码短信验证码
                    )).setAssemblyEnabled(false)
                    .addHeader("appId", "YOUR_APP_ID")
                    .addHeader("appSecret", "YOUR_APP_SECRET")
                    .addHeader("country", HttpKit.currentCountry)
                    .addHeader("deviceFlag", "e")
                    .addHeader("lang", HttpKit.currentLanguage)
                    .addHeader("version", HttpKit.appVersionName)
                    .toParser(
                        object : ResultBodyDataParser<Boolean>() {}
                    ).await()
                // Only a true reply starts the countdown, so after a failed send the button can be
                // tapped again at once.
                if(ret){
                    startGetAuthCodeCountDownJob()
                }else{
                    showErrorToast(R.string.tip_auth_code_send_fail)
                }
            }, onError = null, onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            // Null text becomes an empty string, so one emptiness check covers both cases. The
            // phone is only checked for emptiness here, not with isPhone.
            aty.phone = requireView().findViewById<EditText>(R.id.phoneInput).text?.toString() ?: ""
            if (aty.phone.isEmpty()) {
                showCenterToast(R.string.plz_input_phone_num)
                return@setOnClickListener
            }
            aty.authCode = requireView().findViewById<EditText>(R.id.authCodeInput).text?.toString() ?: ""
            if (aty.authCode.isEmpty()) {
                showCenterToast(R.string.plz_input_auth_code)
                return@setOnClickListener
            }
            start(ResetNewPwdFragment())
        }
    }

    /**
     * Any earlier countdown is cancelled first, so two jobs never write the label at once. Traced:
     * it=0 shows "60s…" and it=59 shows "1s…". After the last one-second delay, the label goes
     * back to the get-code text.
     */
    fun startGetAuthCodeCountDownJob() {
        authCodeGetJob?.safeCancel()
        authCodeGetJob = rxLifeScope.launch {
            repeat(60) {
                requireView().findViewById<TextView>(R.id.getAuthCode).text = "${60 - it}s${forString(R.string.auth_code_get_count_down)}"
                delay(1000)
            }
            requireView().findViewById<TextView>(R.id.getAuthCode).setText(R.string.get_auth_code)
        }
    }

}
