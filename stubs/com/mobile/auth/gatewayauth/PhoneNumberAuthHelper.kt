// Stands in for the carrier one-key-login SDK (com.mobile.auth.gatewayauth, not served): no carrier
// gateway can be reached here, so every environment check, pre-load and token request reports that
// one-key login is unavailable (code 600008), and the caller's own fallback runs.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

interface TokenResultListener {
    fun onTokenSuccess(ret: String)
    fun onTokenFailed(ret: String)
}

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String)
    fun onTokenFailed(vendor: String, ret: String)
}

object ResultCode {
    const val CODE_SUCCESS = "600000"
    const val CODE_START_AUTHPAGE_SUCCESS = "600001"
    const val CODE_ERROR_NO_MOBILE_NETWORK_FAIL = "600008"
    const val CODE_ERROR_ENV_CHECK_SUCCESS = "600024"
    const val CODE_ERROR_USER_CANCEL = "700000"
    const val CODE_ERROR_USER_SWITCH = "700001"
}

class TokenRet(val code: String?, val msg: String?, val token: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: String): TokenRet = JSONObject(json).let {
            TokenRet(it.optString("code", null), it.optString("msg", null), it.optString("token", null))
        }
    }
}

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener?) {

    companion object {
        const val SERVICE_TYPE_AUTH = 1
        const val SERVICE_TYPE_LOGIN = 2

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            PhoneNumberAuthHelper(listener)
    }

    private val main = Handler(Looper.getMainLooper())

    private val unavailable: String
        get() = JSONObject().put("code", ResultCode.CODE_ERROR_NO_MOBILE_NETWORK_FAIL)
            .put("msg", "one-key login is not available here (no carrier gateway)").toString()

    /**
     * The secret is ignored here, whereas the SDK uses it to identify the app to its service.
     */
    fun setAuthSDKInfo(secret: String) {}

    fun setAuthListener(listener: TokenResultListener?) {
        this.listener = listener
    }

    fun checkEnvAvailable(type: Int) {
        main.post { listener?.onTokenFailed(unavailable) }
    }

    fun accelerateLoginPage(timeout: Int, preLoginListener: PreLoginResultListener?) {
        main.post { preLoginListener?.onTokenFailed("", unavailable) }
    }

    fun getLoginToken(context: Context, timeout: Int) {
        main.post { listener?.onTokenFailed(unavailable) }
    }

    /**
     * This does nothing here because no login page is ever opened, whereas the SDK closes its
     * authorization page.
     */
    fun quitLoginPage() {}
}
