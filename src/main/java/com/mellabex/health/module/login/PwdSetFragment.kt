/*
 * Shows a screen where the user types a new password twice, checks it locally, and then registers
 * the account by posting the email, the verification code and the password. The email and code
 * come from the fragment arguments "arg1" and "arg2". bindEvent wires every click handler, and the
 * next-step handler does all of the work. The request runs in rxLifeScope with a progress dialog.
 * On success, the returned user is signed in, and the flow moves to the home screen or the profile
 * setup screen, depending on isCompleteInfo.
 */
package com.mellabex.health.module.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.User
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.pwdInputStyleChange
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * 设置密码页
 *
 */
class PwdSetFragment : CommonFragment() {

    /**
     * Read once, on first access; it is null if the fragment has no arguments.
     */
    private val email by lazy { arguments?.getString("arg1") }

    private val emailAuthCode by lazy { arguments?.getString("arg2") }

    override fun initialize() {
        setAppBarTitle(R.string.set_pwd)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        // Each preview icon is passed to pwdInputStyleChange together with its own input field, so
        // the two fields toggle separately.
        requireView().findViewById<View>(R.id.pwdSetPreviewIcon).setOnClickListener {
            pwdInputStyleChange(
                requireView().findViewById<EditText>(R.id.pwdSetInput),
                requireView().findViewById<ImageView>(R.id.pwdSetPreviewIcon)
            )
        }
        requireView().findViewById<View>(R.id.pwdSetAgainPreviewIcon).setOnClickListener {
            pwdInputStyleChange(
                requireView().findViewById<EditText>(R.id.pwdSetAgainInput),
                requireView().findViewById<ImageView>(R.id.pwdSetAgainPreviewIcon)
            )
        }
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            // If either argument is missing, the click does nothing and shows no message.
            if (email.isNullOrEmpty() || emailAuthCode.isNullOrEmpty()) {
                return@setOnClickListener
            }
            val pwd = requireView().findViewById<EditText>(R.id.pwdSetInput).text?.toString()
            val pwdAgain = requireView().findViewById<EditText>(R.id.pwdSetAgainInput).text?.toString()
            if (pwd.isNullOrEmpty() || pwdAgain.isNullOrEmpty()) {
                showCenterToast(R.string.plz_input_pwd)
                return@setOnClickListener
            }
            // The two texts are compared exactly, with no trimming, so a trailing space makes them
            // differ.
            if (pwd != pwdAgain) {
                showCenterToast(R.string.pwd_no_same)
                return@setOnClickListener
            }
            val pwdLength = pwd.length
            // Both ends of the range are allowed: a length of 6 or 16 passes, and 5 or 17 shows
            // the toast.
            if (pwdLength !in 6..16) {
                showCenterToast(R.string.pwd_length_invalid)
                return@setOnClickListener
            }
            // The user is signed in before the next activity starts. Finishing the host activity
            // means Back cannot return to this form.
            rxLifeScope.execute(block = {
                val params = HashMap<String, Any?>()
                params["email"] = email
                params["password"] = pwd
                params["verifyCode"] = emailAuthCode
                params["loginType"] = 7
                val user = postRequest("/user/login/register", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyDataParser<User>() {}).await()
                (CommonApp.obtain() as App).onSignIn(user)
                startActivity(Intent(supportActivity, if (user.isCompleteInfo) HomeActivity::class.java else UserInfoSetActivity::class.java))
                supportActivity.finish()
            }, onStart = { showProgressDialog(R.string.login_ing) }, onFinally = { dismissProgressDialog() })
        }
    }

    override fun setViewLayout() = R.layout.fragment_pwd_set

}
