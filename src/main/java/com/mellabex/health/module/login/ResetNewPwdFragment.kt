/*
 * Final step of a password reset: after checking that both password entries are filled and equal,
 * it posts the phone number and verification code kept by the hosting ResetPwdActivity together
 * with the new password, then signs the user out and shows a success toast.
 */
package com.mellabex.health.module.login

import androidx.lifecycle.rxLifeScope
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.pwdInputStyleChange
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showIconToast
import kotlinx.android.synthetic.main.fragment_reset_new_pwd.*
import rxhttp.toParser
import rxhttp.tryAwait

class ResetNewPwdFragment : CommonFragment() {

    /**
     * Casts lazily on first use, so it only fails if this fragment is hosted by another activity;
     * phone and authCode are read from it when the request is built.
     */
    private val aty: ResetPwdActivity by lazy {
        supportActivity as ResetPwdActivity
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        pwdSetPreviewIcon.setOnClickListener {
            pwdSetInput.pwdInputStyleChange(pwdSetPreviewIcon)
        }
        pwdSetAgainPreviewIcon.setOnClickListener {
            pwdSetAgainInput.pwdInputStyleChange(pwdSetAgainPreviewIcon)
        }
        nextStep.setOnClickListener {
            // Null text becomes an empty string, so a missing value is reported by the same
            // empty-input toast as a blank one.
            val p1 = pwdSetInput.text?.toString() ?: ""
            val p2 = pwdSetAgainInput.text?.toString() ?: ""
            if (p1.isEmpty() || p2.isEmpty()) {
                showErrorToast(R.string.plz_input_pwd)
            } else if (p1 != p2) {
                showErrorToast(R.string.pw_not_equally)
            } else {
                // Besides the request block, the lambdas passed here show the progress dialog and
                // dismiss it; no error handler is supplied.
                rxLifeScope.execute({
                    val params = HashMap<String, Any>()
                    params["phone"] = aty.phone
                    params["password"] = pwdSetInput.text.toString()
                    params["verifyCode"] = aty.authCode
                    // The await suspends until the parsed response arrives; since await throws on
                    // failure, the sign-out and success toast below run only when the reset
                    // request succeeds.
                    postRequest("/user/login/resetPwd", params)
                        .setAssemblyEnabled(false)
                        .addHeader("appId", "YOUR_APP_ID")
                        .addHeader("appSecret", "YOUR_APP_SECRET")
                        .addHeader("country", HttpKit.currentCountry)
                        .addHeader("deviceFlag", "e")
                        .addHeader("lang", HttpKit.currentLanguage)
                        .addHeader("version", HttpKit.appVersionName)
                        .toParser(object : ResultBodyDataParser<String>() {})
                        .await()
                    (CommonApp.obtain() as App).onSignOut()
                    showIconToast(R.string.reset_account_pwd_success, R.drawable.ic_done)
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_reset_new_pwd

}
