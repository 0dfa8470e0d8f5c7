/*
 * Shows the splash screen, asks the server for two config values, and then sends the user to the
 * right first screen. The version check runs before the preview-version check, one after the
 * other, in a single coroutine. Both checks write their results to companion fields. After a 500
 * ms pause, local flags and the stored user decide where to go: the guidance page, the agreement
 * page, profile setup, home, or one-key login.
 */
package com.mellabex.health.module.launch

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.LogKit
import com.zenlenix.jkit.PackageKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.entity.AppUpgradeInfo
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.userInfoInit.UserInfoSetActivity
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyData
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.transparentStatusBar
import kotlinx.coroutines.delay
import rxhttp.timeout
import rxhttp.toClass
import rxhttp.tryAwait

class SplashScreenActivity : OneKeyLoginAbsActivity() {

    /**
     * These fields are shared and keep their values while the process lives. The splash coroutine
     * only writes them after a successful server response, so a failed request leaves the earlier
     * values unchanged.
     */
    companion object {
        var hasNewVersion = false//是否有新版本
        var isPreviewingVersion: Boolean = false//是否是预览版本（内测版本）
        var latestVersionInfo: AppUpgradeInfo? = null//最新版本信息
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_splash_screen
    }

    override fun initialize() {
        transparentStatusBar(this, true)
        rxLifeScope.launch {
            val iconView = findViewById<ImageView>(R.id.splashAppIcon)
            UIKit.visible(iconView)
            val titleView = findViewById<TextView>(R.id.splashTitle)
            UIKit.visible(titleView)

            //检查版本
            checkVersion()
            //是否是预览版本
            isPreviewingVersion()

            delay(500)
            // The branches are checked in order, so guidance comes before the agreement, and the
            // agreement comes before any user check.
            if (!AppConfigMMKV.hasShowGuidance) {//未看过引导页
                startActivity(Intent(this@SplashScreenActivity, GuidanceActivity::class.java))
                finish()
            }
            else if (!AppConfigMMKV.hasAgreedProtocol) {//未同意协议
                startActivity(Intent(this@SplashScreenActivity, UserAgreementActivity::class.java))
                finish()
            }
            else if (UserConfigMMKV.user?.isCompleteInfo() == false) {
                startActivity(Intent(this@SplashScreenActivity,UserInfoSetActivity::class.java))
                finish()
            } else if (UserConfigMMKV.user != null) {//登录过
                startActivity(Intent(this@SplashScreenActivity, HomeActivity::class.java))
                finish()
            } else {//未登录，一键登录
                LogKit.d(this.javaClass.simpleName, "一键登录")
                // Only the login branch leaves this activity open; every other branch starts a new
                // screen and finishes this one.
                initPhoneNumAuth()
                startAuthPage(false)
            }
        }
    }

    /**
     * The body is empty, so pressing back cannot leave the splash while routing is still pending.
     */
    override fun onBackPressedSupport() {
        //去掉返回事件
    }

    /**
     * The request times out after 2000 ms. tryAwait returns null instead of throwing, so a slow or
     * failed request only delays startup.
     */
    private suspend fun checkVersion() {
        val data = getRequest("/system/config/configKey/" + "admin_iben_android_upgrade_config", hashMapOf())
            .setAssemblyEnabled(false)
            .addHeader("appId", "YOUR_APP_ID")
            .addHeader("appSecret", "YOUR_APP_SECRET")
            .addHeader("country", HttpKit.currentCountry)
            .addHeader("deviceFlag", "e")
            .addHeader("lang", HttpKit.currentLanguage)
            .addHeader("version", HttpKit.appVersionName)
            .toClass<ResultBodyData<Any>>()
            .timeout(2000)
            .tryAwait()
        if (data == null || data.code != 200) return
        val response = data.msg
        val upgradeInfo = response?.let {
            JsonKit.getInstance().fromJson(it, AppUpgradeInfo::class.java)
        }
        // If the config body is missing, the server version becomes 0. That makes the range below
        // empty, so no upgrade is flagged.
        val serverVersionCode = upgradeInfo?.versionCode ?: 0L
        val apkVersionCode = PackageKit.versionCode(this)
        //仅对不低于该版本号的安装包提示升级
        hasNewVersion = apkVersionCode in 24012619L until serverVersionCode
        latestVersionInfo = if (upgradeInfo != null && hasNewVersion) upgradeInfo else null
    }

    //是否是预览版本
    private suspend fun isPreviewingVersion() {
        val data = getRequest("/system/config/configKey/" + "admin_iben_android_preview_version", hashMapOf())
            .setAssemblyEnabled(false)
            .addHeader("appId", "YOUR_APP_ID")
            .addHeader("appSecret", "YOUR_APP_SECRET")
            .addHeader("country", HttpKit.currentCountry)
            .addHeader("deviceFlag", "e")
            .addHeader("lang", HttpKit.currentLanguage)
            .addHeader("version", HttpKit.appVersionName)
            .toClass<ResultBodyData<Any>>()
            .timeout(2000)
            .tryAwait()
        if (data == null || data.code != 200) return
        // The message text is parsed as a version code; text that is missing or not a number
        // becomes 0.
        val resVersionCode = data.msg?.toLongOrNull() ?: 0L
        val versionCode = PackageKit.versionCode(this)
        // The install counts as a preview only when its version code exactly matches the server
        // value.
        isPreviewingVersion = versionCode == resVersionCode
    }

}
