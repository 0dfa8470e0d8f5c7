/*
 * Lets the signed-in user bind or change the phone number or email on their account, choosing
 * which from an integer intent extra. initialize sets the title and shows only the matching input,
 * while bindEvent wires the back, send-code and submit clicks. Sending a code checks the input,
 * posts to a phone or email endpoint through sendAuth, then runs a 60-second countdown inside the
 * same job. Submitting posts the code, the new value and the stored uid, then returns RESULT_OK
 * and closes. The action value, read once from the intent, drives every branch.
 */
package com.mellabex.health.module.home.mine

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.StringKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class ChangePhoneOrEmailActivity : CommonActivity() {

    companion object {

        /**
         * Callers pass one of these two values as the "arg1" extra to pick the mode.
         */
        const val ACTION_CHANGE_PHONE = 11100

        const val ACTION_CHANGE_EMAIL = 11101
    }

    /**
     * Read lazily on first use. A missing extra gives 0, which matches neither mode, so no title
     * is set and both inputs stay hidden.
     */
    val action by lazy {
        intent.getIntExtra("arg1", 0)
    }

    /**
     * Spans both the send request and the countdown, so it stays running for about a minute after
     * a successful send.
     */
    private var authCodeGetJob: Job? = null

    override fun initialize() {
        val user = UserConfigMMKV.user
        val phoneNum = user?.phone ?: ""
        val email = user?.email ?: ""
        var title = 0
        // The title depends on the mode and on whether a value is already stored. For example,
        // phone mode with an empty stored phone shows bind_phone_num, and phone mode with a stored
        // phone shows change_phone.
        if (action == ACTION_CHANGE_PHONE && phoneNum.isEmpty()) {
            title = R.string.bind_phone_num
        } else if (action == ACTION_CHANGE_PHONE && phoneNum.isNotEmpty()) {
            title = R.string.change_phone
        } else if (action == ACTION_CHANGE_EMAIL && email.isEmpty()) {
            title = R.string.bind_email
        } else if (action == ACTION_CHANGE_EMAIL && email.isNotEmpty()) {
            title = R.string.change_email
        }
        if (title != 0) {
            findViewById<TextView>(R.id.actionTitle).setText(title)
        }
        findViewById<EditText>(R.id.emailInput).visibility =
            if (action == ACTION_CHANGE_EMAIL) View.VISIBLE else View.GONE
        findViewById<EditText>(R.id.phoneInput).visibility =
            if (action == ACTION_CHANGE_PHONE) View.VISIBLE else View.GONE
    }


    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        findViewById<TextView>(R.id.getAuthCode).setOnClickListener {
            startGetAuthCodeCountDownJob()
        }
        // Submission only checks that the visible field and the code are non-empty. The phone
        // format check happens only when a code is requested.
        findViewById<MaterialButton>(R.id.commit).setOnClickListener {
            if (action == ACTION_CHANGE_EMAIL && findViewById<EditText>(R.id.emailInput).text?.toString()
                    .isNullOrEmpty()
            ) {
                showErrorToast(R.string.plz_input_email)
                return@setOnClickListener
            }
            if (action == ACTION_CHANGE_PHONE && findViewById<EditText>(R.id.phoneInput).text?.toString()
                    .isNullOrEmpty()
            ) {
                showErrorToast(R.string.plz_input_phone_num)
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.authCodeInput).text?.toString().isNullOrEmpty()) {
                showErrorToast(R.string.plz_input_auth_code)
                return@setOnClickListener
            }
            // The progress dialog is shown in onStart and dismissed in onFinally. The toast,
            // result and finish run only after await returns.
            rxLifeScope.execute(block = {
                val args = hashMapOf<String, Any?>()
                args["code"] = findViewById<EditText>(R.id.authCodeInput).text.toString()
                if (action == ACTION_CHANGE_EMAIL) {
                    args["email"] = findViewById<EditText>(R.id.emailInput).text.toString()
                }
                if (action == ACTION_CHANGE_PHONE) {
                    args["phone"] = findViewById<EditText>(R.id.phoneInput).text.toString()
                }
                args["uid"] = UserConfigMMKV.user?.uid
                postRequest(
                    "/user/login/resetPhoneorEmail", args, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<String>() {}).await()
                if (action == ACTION_CHANGE_PHONE) {
                    showSuccessToast(R.string.bind_phone_success)
                } else if (action == ACTION_CHANGE_EMAIL) {
                    showSuccessToast(R.string.bind_email_success)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }, onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
    }

    private fun startGetAuthCodeCountDownJob() {
        // This guard ignores taps while a send or countdown is still in progress, which stops
        // duplicate codes and overlapping countdowns.
        if (authCodeGetJob?.isRunning() == true) {
            return
        }
        authCodeGetJob?.safeCancel()
        if (action == ACTION_CHANGE_EMAIL && findViewById<EditText>(R.id.emailInput).text.isNullOrEmpty()) {
            showErrorToast(R.string.plz_input_email)
            return
        }
        // Phone numbers must pass StringKit.isPhone, but email is only checked for being
        // non-empty.
        if (action == ACTION_CHANGE_PHONE &&
            !StringKit.isPhone(findViewById<EditText>(R.id.phoneInput).text.toString())
        ) {
            showErrorToast(R.string.plz_input_phone_num)
            return
        }
        authCodeGetJob = rxLifeScope.execute(block = {
            sendAuth()
            if (action == ACTION_CHANGE_PHONE) {
                showSuccessToast(R.string.tip_auth_code_send_success)
            } else if (action == ACTION_CHANGE_EMAIL) {
                showSuccessToast(R.string.tip_email_auth_code_send_success)
            }
            dismissProgressDialog()
            repeat(60) {
                findViewById<TextView>(R.id.getAuthCode).text =
                    "${60 - it}s${forString(R.string.auth_code_get_count_down)}"
                delay(1000)
            }
            findViewById<TextView>(R.id.getAuthCode).setText(R.string.get_auth_code)
        }, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }


    private suspend fun sendAuth() {
        // Any other action sends nothing, yet the caller still shows no toast and goes on to the
        // countdown.
        when (action) {
            ACTION_CHANGE_PHONE -> {
                sendAuthToPhone()
            }
            ACTION_CHANGE_EMAIL -> {
                sendAuthToEmail()
            }
        }
    }

    private suspend fun sendAuthToEmail() {
        val args = hashMapOf<String, Any>()
        args["email"] = findViewById<EditText>(R.id.emailInput).text.toString()
        // Assembly is turned off for this request, so the headers it needs are set here by hand,
        // with country, language and version taken from HttpKit.
        postRequest("/user/login/sendMailCode", args).apply {
            setAssemblyEnabled(false)
            addHeader(
                "appId",
                "YOUR_APP_ID"
            )
            addHeader(
                "appSecret",
                "YOUR_APP_SECRET"
            )
            addHeader("country", HttpKit.currentCountry)
            addHeader(
                "deviceFlag",
                "e"
            )
            addHeader("lang", HttpKit.currentLanguage)
            addHeader(
                "version",
                HttpKit.appVersionName
            )
        }.toParser(object : ResultBodyParser<String>() {}).await()
    }

    /**
     * The Boolean result is parsed but discarded. Only a failure thrown from await stops the
     * countdown from starting.
     */
    private suspend fun sendAuthToPhone() {
        val args = hashMapOf<String, Any>()
        args["type"] = 6
        args["phone"] = findViewById<EditText>(R.id.phoneInput).text.toString()
        postRequest(
            "/user/login/sendResetSMS", args, false, false,
            CacheMode.ONLY_NETWORK
        ).toParser(object : ResultBodyDataParser<Boolean>() {}).await()
    }

    /**
     * Supplies the layout that holds every view id looked up above.
     */
    override fun setViewLayout(): Int = R.layout.activity_change_phone_or_email

}
