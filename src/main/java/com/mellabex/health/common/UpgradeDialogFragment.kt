/*
 * Shows the latest version's name and update notes from SplashScreenActivity.latestVersionInfo in
 * a dialog that can't be cancelled, and on "upgrade now" tries a fixed chain of store intents
 * before falling back to downloading the APK itself. The download runs in rxLifeScope, streams
 * progress into the progress bar and then hands the file to IntentKit.installApk. If that call
 * returns false, the file is kept in apkFile and onSupportVisible retries the install when the
 * dialog becomes visible again, after checking install permission. Any download failure shows an
 * error toast and dismisses the dialog.
 */
package com.mellabex.health.common

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.invisible
import com.zenlenix.jkit.visible
import com.mellabex.health.App
import com.mellabex.health.BuildConfig
import com.mellabex.health.R
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.tools.showErrorToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import rxhttp.toDownload
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

class UpgradeDialogFragment : CommonDialogFragment() {

    /**
     * Both texts come from the shared latestVersionInfo, so it must be set before this dialog is
     * shown; back presses and outside taps are ignored.
     */
    override fun initialize() {
        isCancelable = false
        requireView().findViewById<TextView>(R.id.newVersionName).text =
            SplashScreenActivity.latestVersionInfo?.versionName
        requireView().findViewById<TextView>(R.id.upgradeContent).text =
            SplashScreenActivity.latestVersionInfo?.updateContent
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.upgradeNow).setOnClickListener {
            // 没有可用的应用市场时直接下载 APK，下载过程中保持对话框显示
           if (!openAppMarketOrAppBaobao())
           {
               downloadApkDirectly()
           }
           else
           {
               dismiss()
           }
        }
        // This button is disabled while a download runs, so the dialog can't be closed
        // mid-download.
        requireView().findViewById<View>(R.id.upgradeLater).setOnClickListener {
            dismiss()
        }
    }

    private fun openAppMarketOrAppBaobao(): Boolean {
        try {
            val packageName = BuildConfig.APPLICATION_ID

            // 1. 尝试应用宝（腾讯）
            val tencentIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                `package` = "com.tencent.android.qqdownloader"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (isIntentAvailable(tencentIntent)) {
                Log.d("UpgradeDialog", "启动应用宝成功")
                startActivity(tencentIntent)
                return true
            }
            Log.d("UpgradeDialog", "应用宝未安装")

            // 2. 尝试华为应用市场
            val huaweiIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("applink://detail?pkgid=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (isIntentAvailable(huaweiIntent)) {
                Log.d("UpgradeDialog", "启动华为应用市场成功")
                startActivity(huaweiIntent)
                return true
            }
            Log.d("UpgradeDialog", "华为应用市场未安装")

            // 3. 尝试小米应用商店
            val xiaomiIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                `package` = "com.xiaomi.market"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (isIntentAvailable(xiaomiIntent)) {
                Log.d("UpgradeDialog", "启动小米应用商店成功")
                startActivity(xiaomiIntent)
                return true
            }
            Log.d("UpgradeDialog", "小米应用商店未安装")

            // 4. 尝试 OPPO 应用商店
            val oppoIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("oppomarket://Details?id=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (isIntentAvailable(oppoIntent)) {
                Log.d("UpgradeDialog", "启动 OPPO 应用商店成功")
                startActivity(oppoIntent)
                return true
            }
            Log.d("UpgradeDialog", "OPPO 应用商店未安装")

            // 5. 尝试 vivo 应用商店
            val vivoIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("vivoappstore://app/details?id=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (isIntentAvailable(vivoIntent)) {
                Log.d("UpgradeDialog", "启动 vivo 应用商店成功")
                startActivity(vivoIntent)
                return true
            }
            Log.d("UpgradeDialog", "vivo 应用商店未安装")

            // 6. 尝试 Google Play
            val googleIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (isIntentAvailable(googleIntent)) {
                Log.d("UpgradeDialog", "启动 Google Play 成功")
                startActivity(googleIntent)
                return true
            }
            Log.d("UpgradeDialog", "Google Play 未安装")
        } catch (e: Exception) {
            Log.e("UpgradeDialog", "打开应用市场异常", e)
            e.printStackTrace()
        }
        Log.d("UpgradeDialog", "所有应用市场都未找到，将直接下载 APK")
        return false
    }

    private fun downloadApkDirectly() {
        rxLifeScope.launch {
            try {
                // For example, versionName "2.1.0" gives "puji_2.1.0.apk"; with no version info
                // the name becomes "puji_null.apk".
                val fileName = "puji_${SplashScreenActivity.latestVersionInfo?.versionName}.apk"
                // Rejects names containing a path separator, so the file can only land directly in
                // downloadPath; a failed require throws IllegalArgumentException, which the catch
                // below turns into a toast and dismissal.
                require(File(fileName).name == fileName && !fileName.contains(File.separatorChar)) {
                    "Invalid file name: $fileName"
                }
                val path = GlobalVar.obtain().downloadPath + File.separator + fileName
                // Shows the download tip and blocks both buttons before the request starts, so a
                // second download can't be started and the dialog can't be closed while one runs.
                requireView().findViewById<View>(R.id.downloadTipLayout).visible()
                requireView().findViewById<View>(R.id.upgradeNow).invisible()
                requireView().findViewById<MaterialButton>(R.id.upgradeLater).isEnabled = false
                // Progress callbacks are delivered on Dispatchers.Main so they can touch views;
                // tryAwait yields null on failure instead of throwing, which the check below
                // handles.
                val data = RxHttp.get(SplashScreenActivity.latestVersionInfo?.downloadUrl).toDownload(
                    path, Dispatchers.Main
                ) {
                    view?.findViewById<LinearProgressIndicator>(R.id.downloadProgress)?.progress =
                        it.progress
                }.tryAwait()
                if (data == null) {
                    view?.findViewById<LinearProgressIndicator>(R.id.downloadProgress)?.progress =
                        0
                    showErrorToast(R.string.download_fail)
                    dismiss()
                    return@launch
                }
                val app = CommonApp.obtain() as App
                val file = File(path)
                // The authority string must match the FileProvider declared for this package; a
                // false return keeps the file for onSupportVisible, while success restores the
                // buttons so the user can try again.
                if (!IntentKit.installApk(app, app, file, "${app.packageName}.fileProvider")) {
                    // 安装失败
                    apkFile = file
                } else {
                    requireView().findViewById<View>(R.id.upgradeNow).visible()
                    requireView().findViewById<MaterialButton>(R.id.upgradeLater).isEnabled = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                view?.findViewById<LinearProgressIndicator>(R.id.downloadProgress)?.progress =
                    0
                showErrorToast(R.string.download_fail)
                dismiss()
            }
        }
    }

    /**
     * Non-null only after an install attempt returned false; onSupportVisible uses it as the
     * signal to retry.
     */
    private var apkFile: File? = null

    /**
     * 从应用市场URL中提取包名
     */
    private fun extractPackageName(url: String): String? {
        return when {
            // 应用宝：https://android.myapp.com/myapp/detail.htm?apkname=com.example.app
            url.contains("android.myapp.com") -> {
                url.substringAfter("apkname=")
                    .substringBefore("&")
                    .substringBefore("?")
            }

            // Google Play：https://play.google.com/store/apps/details?id=com.example.app
            url.contains("play.google.com") -> {
                url.substringAfter("id=")
                    .substringBefore("&")
            }

            // 华为市场：https://appgallery.huawei.com/app/C...
            url.contains("appgallery.huawei.com") -> {
                // 这里简单返回null
                null
            }

            // 小米应用商店：https://app.mi.com/details?id=com.example.app
            url.contains("app.mi.com") -> {
                url.substringAfter("details?id=")
                    .substringBefore("&")
            }

            // OPPO商店：https://store.oppomobile.com/productdetail/app?package=com.example.app
            url.contains("store.oppomobile.com") -> {
                url.substringAfter("package=")
                    .substringBefore("&")
            }

            // vivo商店：https://store.vivo.com.cn/app/detail?package=com.example.app
            url.contains("store.vivo.com.cn") -> {
                url.substringAfter("package=")
                    .substringBefore("&")
            }

            // 如果URL本身就是包名格式（如 com.example.app）
            url.matches(Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")) -> {
                Log.d("UpgradeDialog", "URL 本身就是包名格式：$url")
                url
            }

            // 尝试从URL路径中提取可能的包名（如 /app/com.example.app.apk）
            url.contains(".apk") -> {
                // For example "/app/com.example.app.apk" gives "com.example.app"; a name without a
                // dot, such as "update.apk", yields null.
                val path = url.substringAfterLast("/")
                path.substringBefore(".apk")
                    .takeIf { it.contains(".") }
                    ?.takeIf { packageName ->
                        packageName.matches(Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$"))
                    }
            }

            else -> null
        }
    }

    /**
     * 检查 Intent 是否可用
     */
    private fun isIntentAvailable(intent: Intent): Boolean {
        // A non-empty query means at least one activity can handle the intent; any exception, such
        // as requireContext on a detached fragment, counts as unavailable.
        return try {
            val packageManager = requireContext().packageManager
            val activities = packageManager.queryIntentActivities(intent, 0)
            activities.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Retries the pending install each time the dialog becomes visible; without install permission
     * it shows a toast and dismisses, and every path past the null check ends in dismiss.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (apkFile == null) return
        val app = CommonApp.obtain() as App
        if (!IntentKit.canInstall(app)) {
            // 提示缺少安装权限
            showErrorToast(R.string.lack_install_permission)
            dismiss()
            return
        }
        if (!IntentKit.installApk(app, app, apkFile!!, "${app.packageName}.fileProvider")) {
            showErrorToast(R.string.operate_failure)
            dismiss()
            return
        }
        dismiss()
    }

    override fun setViewLayout() = R.layout.fragment_dialog_upgrade
}
