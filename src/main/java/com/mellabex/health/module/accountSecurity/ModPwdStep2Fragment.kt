/*
 * Second step of a password change: the user types a new password twice, it is checked locally,
 * then posted with the stored user's phone and the verification code passed in by the previous
 * screen. On success a toast is shown and the app signs the user out. Each eye icon toggles
 * visibility of its own field, and a loading dialog covers the request.
 */
package com.mellabex.health.module.accountSecurity

import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.rxLifeScope

import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.pwdInputStyleChange
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast

import rxhttp.toParser
import rxhttp.tryAwait

class ModPwdStep2Fragment : CommonFragment() {
    /**
     * Read once from the "arg1" argument; null when no arguments or key exist, and sent unchanged
     * as verifyCode.
     */
    private val authCode by lazy { arguments?.getString("arg1") }

    override fun setViewLayout() = R.layout.fragment_mod_pwd_step2

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }

        // Each icon is wired to its own field, so the two fields toggle visibility independently.
        requireView().findViewById<View>(R.id.pwdPreviewIcon1).setOnClickListener {
            val et = requireView().findViewById<EditText>(R.id.pwdInput1)
            val ic = requireView().findViewById<ImageView>(R.id.pwdPreviewIcon1)
            pwdInputStyleChange(et, ic)
        }

        requireView().findViewById<View>(R.id.pwdPreviewIcon2).setOnClickListener {
            val et = requireView().findViewById<EditText>(R.id.pwdInput2)
            val ic = requireView().findViewById<ImageView>(R.id.pwdPreviewIcon2)
            pwdInputStyleChange(et, ic)
        }

        val commit = requireView().findViewById<View>(R.id.commit)
        commit.setOnClickListener {
            // The third and fourth arguments show and dismiss the loading dialog around the
            // request.
            rxLifeScope.execute({
                // Validation runs inside the scope; an early return skips the request, and
                // inputCheck has already shown the matching error toast.
                if (!inputCheck()) return@execute

                val input = hashMapOf<String, String?>()
                // If no user is stored, phone is sent as null.
                input["phone"] = UserConfigMMKV.getUser()?.phone
                // Only the second field is sent; inputCheck has already required it to equal the
                // first.
                input["password"] = requireView().findViewById<EditText>(R.id.pwdInput2).text.toString()
                input["verifyCode"] = authCode

                postRequest("/user/login/resetPwd", input)
                    .setAssemblyEnabled(false)
                    .addHeader("appId", "YOUR_APP_ID")
                    .addHeader("appSecret", "YOUR_APP_SECRET")
                    .addHeader("country", HttpKit.currentCountry)
                    .addHeader("deviceFlag", "e")
                    .addHeader("lang", HttpKit.currentLanguage)
                    .addHeader("version", HttpKit.appVersionName)
                    .toParser(object : ResultBodyDataParser<String>() {})
                    .await()
                // Reached only when await returns; a failed request skips the toast and sign-out.
                showSuccessToast(R.string.mod_account_pwd_success)
                (CommonApp.obtain() as App).onSignOut()
            }, null, {
                showProgressDialog(R.string.loading)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * Checks run in order: first empty, second empty, mismatch, then length, with only the first
     * failure reported. For example, "abc" typed twice passes equality but fails the length check,
     * since 3 is outside 6..16; lengths 6 and 16 both pass.
     */
    private fun inputCheck(): Boolean {
        val pwd1 = requireView().findViewById<EditText>(R.id.pwdInput1).text?.toString()
        if (pwd1.isNullOrEmpty()) {
            showErrorToast(R.string.plz_input_new_pwd)
            return false
        }

        val pwd2 = requireView().findViewById<EditText>(R.id.pwdInput2).text?.toString()
        if (pwd2.isNullOrEmpty()) {
            showErrorToast(R.string.plz_input_new_pwd_again)
            return false
        }

        if (pwd1 != pwd2) {
            showErrorToast(R.string.pwd_no_same)
            return false
        }

        if (pwd1.length !in 6..16) {
            showErrorToast(R.string.hint_pwd_format)
            return false
        }

        return true
    }
}
