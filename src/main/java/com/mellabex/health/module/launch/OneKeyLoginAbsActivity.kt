/*
 * Drives the carrier number-auth SDK through one shared listener. startAuthPage creates the helper
 * if needed, registers the listener and asks for a token, optionally behind a progress dialog. A
 * success code closes the SDK page and posts the token to the login endpoint. The user is then
 * stored through App.onSignIn, and the task restarts on HomeActivity, or on UserInfoSetActivity
 * when the profile is incomplete. Any SDK failure or sign-in error goes to toOtherLogin.
 */
package com.mellabex.health.module.launch

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonApp
import com.mellabex.health.constants.Constants
import com.mellabex.health.entity.User
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.login.LoginActivity
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.ResultCode
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.TokenRet
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * Carrier one-key login: the SDK's auth page gives a token that signs in (loginType 5). When the SDK
 * can't offer it, or the user picks another way, the phone/e-mail LoginActivity opens instead.
 */
abstract class OneKeyLoginAbsActivity : CommonActivity() {

    /**
     * Created lazily by initPhoneNumAuth and null until then, so accelerate does nothing if it
     * runs first.
     */
    private var authHelper: PhoneNumberAuthHelper? = null

    /** True when the auth page was asked for by LoginActivity's back press: no LoginActivity again. */
    private var fromLoginPage = false

    /**
     * onTokenSuccess also fires for progress codes. Only CODE_SUCCESS carries a usable token, and
     * codes the when doesn't name are ignored.
     */
    private val tokenListener = object : TokenResultListener {
        override fun onTokenSuccess(ret: String) {
            val tokenRet = TokenRet.fromJson(ret)
            when (tokenRet.code) {
                ResultCode.CODE_SUCCESS -> {
                    dismissProgressDialog()
                    authHelper?.quitLoginPage()
                    signInByToken(tokenRet.token ?: "")
                }
                // Auth page shown: the user acts on it, the next callback decides.
                ResultCode.CODE_START_AUTHPAGE_SUCCESS -> dismissProgressDialog()
                else -> {}
            }
        }

        // Any SDK failure closes the SDK page and falls back to toOtherLogin.
        override fun onTokenFailed(ret: String) {
            dismissProgressDialog()
            authHelper?.quitLoginPage()
            toOtherLogin()
        }
    }

    fun initPhoneNumAuth() {
        authHelper = PhoneNumberAuthHelper.getInstance(applicationContext, tokenListener).apply {
            setAuthSDKInfo("YOUR_AUTH_SDK_SECRET")
        }
    }

    /** Pre-loads the auth page so that startAuthPage shows it sooner. */
    fun accelerate() {
        authHelper?.accelerateLoginPage(5000, object : PreLoginResultListener {
            override fun onTokenSuccess(vendor: String) {}
            override fun onTokenFailed(vendor: String, ret: String) {}
        })
    }

    /**
     * Shows the one-key auth page.
     * @param showLoading a progress dialog until the SDK answers
     * @param fromLoginPage called from LoginActivity's back press
     */
    fun startAuthPage(showLoading: Boolean = true, fromLoginPage: Boolean = false) {
        // Stored before the token request because the listener's callbacks read it later, through
        // toOtherLogin.
        this.fromLoginPage = fromLoginPage
        // Creates the helper on first use. setAuthListener attaches the shared listener again each
        // time a page is asked for.
        val helper = authHelper ?: run { initPhoneNumAuth(); authHelper!! }
        helper.setAuthListener(tokenListener)
        if (showLoading) showProgressDialog(R.string.loading)
        // The result arrives in tokenListener, first as CODE_START_AUTHPAGE_SUCCESS and then as
        // success or failure.
        helper.getLoginToken(this, 5000)
    }

    private fun toOtherLogin() {
        if (!fromLoginPage) {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // From LoginActivity's back press there is nothing else to show: it closes like any root screen.
        finish()
    }

    private fun signInByToken(token: String) {
        rxLifeScope.execute({
            val params = hashMapOf<String, Any>("loginType" to Constants.LoginType.ONE_KEY_LOGIN, "token" to token)
            // The positional args are cacheKey false and cacheValid false. useCache therefore
            // forces ONLY_NETWORK, so the cache mode named here has no effect.
            val user = postRequest("/user/login/login", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyDataParser<User>() {}).await()
            (CommonApp.obtain() as App).onSignIn(user)
            val intent = Intent(this@OneKeyLoginAbsActivity, if (user.isCompleteInfo) HomeActivity::class.java else UserInfoSetActivity::class.java)
            // Clears the task, so pressing back on the home or profile screen cannot return to
            // this login flow.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }, {
            toOtherLogin()
        }, {
            showProgressDialog(R.string.login_ing)
        }, {
            dismissProgressDialog()
        })
    }
}
