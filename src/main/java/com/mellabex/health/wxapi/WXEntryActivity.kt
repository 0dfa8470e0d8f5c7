/*
 * Runs WeChat sign-in, account binding, payment requests and a mini-program launch through the
 * WeChat open SDK, and handles the result WeChat sends back to this activity. The companion object
 * owns one shared API handle, and each send method checks that WeChat is installed before sending
 * a request. When WeChat returns, the intent is passed to the handle and the result arrives in
 * onResp. onResp binds WeChat to the stored user if one exists. Otherwise it logs in or starts
 * registration, then moves to the next screen.
 */
package com.mellabex.health.wxapi

import android.content.Intent
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.log
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonApp
import com.mellabex.health.entity.User
import com.mellabex.health.entity.UserWXInfo
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.login.LoginActivity
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class WXEntryActivity : CommonActivity(), IWXAPIEventHandler {

    companion object {

        /**
         * Built on first use from the application context, then shared by every sender and every
         * instance of this activity.
         */
        val iwxApi: IWXAPI by lazy { WXAPIFactory.createWXAPI(CommonApp.obtain(), "YOUR_WECHAT_APP_ID", true) }

        /**
         * If WeChat is missing, this shows a toast and sends nothing; otherwise the app is
         * registered before the auth request goes out.
         */
        fun sendWeChatLoginRep() {
            if (!iwxApi.isWXAppInstalled) {
                showErrorToast(R.string.plze_install_we_chat_first)
                return
            }
            iwxApi.registerApp("YOUR_WECHAT_APP_ID")
            val req = SendAuth.Req()
            // This scope asks WeChat for user-info access; the code returned is later sent to the
            // server's getWxInfo endpoint.
            req.scope = "snsapi_userinfo"
            iwxApi.sendReq(req)
        }

        /**
         * The caller builds the payment request; this method only checks that WeChat is installed,
         * registers the app and sends the request.
         */
        fun sendPayRep(req: BaseReq) {
            if (!iwxApi.isWXAppInstalled) {
                showErrorToast(R.string.plze_install_we_chat_first)
                return
            }
            iwxApi.registerApp("YOUR_WECHAT_APP_ID")
            iwxApi.sendReq(req)
        }

        fun toIBenMiniProgress() {
            if (!iwxApi.isWXAppInstalled) {
                log("=======检查微信是否安装========================")
                showErrorToast(R.string.plze_install_we_chat_first)
                return
            }
            log("=======使用小程序方式引导关注公众号========================")
            // Opens the release build of the named mini program at a fixed page path.
            iwxApi.sendReq(WXLaunchMiniProgram.Req().apply {
                userName = "YOUR_MINI_PROGRAM_ID"
                path = "pagesD/qrcode/official"
                miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
            })
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initialize() {
        try {
            // handleIntent returns false when the intent carries no WeChat data, and then the
            // activity closes at once; any exception is only printed.
            if (!iwxApi.handleIntent(intent, this)) finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused instance gets WeChat's later result here, so it still reaches onResp.
        iwxApi.handleIntent(intent, this)
    }


    override fun onBackPressedSupport() {
        // Opens the login screen without finishing this activity; the login error path below also
        // uses this.
        IntentKit.start(this, LoginActivity::class.java)
    }

    override fun onResp(resp: BaseResp?) {
        // A stored user means the person is already signed in, so a successful auth binds WeChat
        // to that account instead of logging in.
        val isBinding = UserConfigMMKV.getUser() != null
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // The success branch reads the auth code, so it assumes the response came from the
                // SendAuth request.
                val code = (resp as SendAuth.Resp).code
                if (isBinding) {
                    bindWeChatInfo(code)
                } else {
                    loginOrRegister(code)
                }
            }
            // Every failure branch shows a toast that matches the bind or login case, then closes
            // the activity.
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                showErrorToast(if (isBinding) R.string.wechat_bind_denied else R.string.wechat_login_denied)
                finish()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                showErrorToast(if (isBinding) R.string.bind_canceled else R.string.login_canceled)
                finish()
            }
            else -> {
                showErrorToast(if (isBinding) R.string.bind_failure else R.string.login_failure)
                finish()
            }
        }
    }

    override fun onReq(req: BaseReq?) {

    }

    /**
     * 绑定微信账号
     */
    private fun bindWeChatInfo(wxCode: String) {
        // The third block shows the progress dialog and the fourth dismisses it; failures show the
        // server's error message and close the activity.
        rxLifeScope.execute({
            // Here getWxInfo is called with assembly turned off, so the app, locale and version
            // headers are added by hand.
            val weChatInfo = getRequest("/user/login/getWxInfo", hashMapOf("code" to wxCode))
                .setAssemblyEnabled(false)
                .addHeader("appId", "YOUR_APP_ID")
                .addHeader("appSecret", "YOUR_APP_SECRET")
                .addHeader("country", HttpKit.currentCountry)
                .addHeader("deviceFlag", "e")
                .addHeader("lang", HttpKit.currentLanguage)
                .addHeader("version", HttpKit.appVersionName)
                .toParser(object : ResultBodyDataParser<UserWXInfo>() {})
                .await()
            val user = UserConfigMMKV.getUser()
            // The WeChat openId and unionid are attached to the current user's uid.
            val params = hashMapOf<String, Any?>(
                "mainUserId" to user?.uid,
                "wxOpenId" to weChatInfo.openId,
                "unionid" to weChatInfo.unionid
            )
            val param = postRequest("/admin/user/update/user/account", params, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyDataParser<Boolean>() {})
                .await()
            if (param) {
                showSuccessToast(R.string.bind_wechat_success)
            } else {
                showErrorToast(R.string.bind_wechat_fail)
            }
            // Finishes after both the true and false update results.
            finish()
        }, {
            showErrorToast(it.getErrorMsg())
            finish()
        }, {
            showProgressDialog(R.string.bind_ing)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * 微信登录免密注册
     * @param wxCode 微信给的code
     */
    private fun loginOrRegister(wxCode: String) {
        rxLifeScope.execute({
            val weChatInfo = getRequest("/user/login/getWxInfo", hashMapOf("code" to wxCode), false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyDataParser<UserWXInfo>() {})
                .await()
            val params = hashMapOf<String, Any?>(
                "wxCode" to wxCode,
                "loginType" to 3,
                "wxOpenId" to weChatInfo.openId,
                "unionid" to weChatInfo.unionid
            )
            //未注册的微信账号，跳转绑定手机号
            if (!weChatInfo.register) {
                val intent = Intent(this@WXEntryActivity, AddWXPhoneNumActivity::class.java)
                intent.putExtra("arg1", JsonKit.parseToJson(weChatInfo))
                startActivity(intent)
                finish()
                return@execute
            }
            // Login type 3 sends the WeChat code together with its openId and unionid.
            val param = postRequest("/user/login/login", params, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyDataParser<User>() {})
                .await()
            //保存接口返回的登录用户信息
            (CommonApp.obtain() as App).onSignIn(param)
            delay(1000)
            // For example, an empty uid leads to LoginActivity even after sign-in. A non-empty uid
            // with incomplete info leads to UserInfoSetActivity, and anything else goes to
            // HomeActivity.
            val cls: Class<*> = when {
                param.uid.isEmpty() -> LoginActivity::class.java//用户编号丢失，跳转到登录
                !param.isCompleteInfo() -> UserInfoSetActivity::class.java//完善信息
                else -> HomeActivity::class.java//信息完整，跳主页
            }
            val intent = Intent(this@WXEntryActivity, cls)
            // Clearing the task makes the chosen screen the only one in the back stack, so back
            // cannot return to this activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)

        }, {
            showErrorToast(it.getErrorMsg())
            // After a login failure, the login screen opens but this activity stays on the stack.
            onBackPressedSupport()
        }, {
            showProgressDialog(R.string.login_ing)
        }, {
            dismissProgressDialog()
        })
    }

}
