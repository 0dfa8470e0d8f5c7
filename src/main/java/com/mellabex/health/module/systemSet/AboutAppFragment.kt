/*
 * Shows the about screen. initialize fills in the version label and hides the three WeChat views
 * in preview builds. bindEvent wires up the back button, the two agreement pages and the phone
 * dialer. Both look up views through requireView, so they can only run once the fragment's view
 * exists.
 */
package com.mellabex.health.module.systemSet

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView

import com.zenlenix.jkit.PackageKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.tools.forString

/**
 * 关于页面
 *
 */
class AboutAppFragment : CommonFragment() {

    /**
     * @see CommonFragment.setViewLayout
     */
    override fun setViewLayout(): Int {
        // The inflated layout must contain each id that is looked up below.
        return R.layout.fragment_about_app
    }

    /**
     * @see CommonFragment.initialize
     */
    override fun initialize() {
        setAppBarTitle(R.string.about_app)
        // The V is prefixed before the text is cut at the first space, so a version name of 1.4.0
        // beta shows as V1.4.0; a name without spaces is kept whole.
        requireView().findViewById<TextView>(R.id.appVersion).text =
            "V${PackageKit.versionName(CommonApp.obtain())}"
            .substringBefore(" ")
        //开发版本，隐藏微信公众号
        requireView().findViewById<View>(R.id.wechatOfficialAccount).visibility =
            if (SplashScreenActivity.isPreviewingVersion) {
                // GONE is used rather than INVISIBLE, so the hidden items take no space; the same
                // flag drives the two blocks below.
                View.GONE
            } else {
                View.VISIBLE
            }
        //开发版本，隐藏微信名称
        requireView().findViewById<View>(R.id.appNameWechat).visibility =
            if (SplashScreenActivity.isPreviewingVersion) {
                View.GONE
            } else {
                View.VISIBLE
            }
        //开发版本，隐藏微信二维码
        requireView().findViewById<View>(R.id.wechatQrCode).visibility =
            if (SplashScreenActivity.isPreviewingVersion) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    /**
     * @see CommonFragment.bindEvent
     */
    override fun bindEvent() {
        //返回
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        //服务协议
        requireView().findViewById<View>(R.id.serviceProtocol).setOnClickListener {
            ShowWebActivity.showUserProtocol(supportActivity)
        }
        //隐私协议
        requireView().findViewById<View>(R.id.privacyPolicy).setOnClickListener {
            ShowWebActivity.showPrivacyStatement(supportActivity)
        }
        //公司电话
        requireView().findViewById<View>(R.id.companyPhone).setOnClickListener {
            // ACTION_DIAL only fills the number into the dialer and needs no call permission; the
            // user still places the call.
            startActivity(
                Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:${R.string.service_phone.forString()}")
                )
            )
        }
    }
}
