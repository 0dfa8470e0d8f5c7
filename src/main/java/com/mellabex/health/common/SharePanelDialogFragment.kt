/*
 * Shows a bottom share panel that sends shareUrl to a WeChat chat or to Moments, or copies it to
 * the clipboard. The companion's show() sets the style and then runs the caller's editUI block on
 * the new instance, so the URL, title and content can be overridden before the panel is displayed.
 * Both WeChat paths check that the app is installed and build a 200×200 thumbnail from the
 * launcher icon. They wrap the URL in a web-page message and send it through
 * WXEntryActivity.iwxApi; only the target scene differs between them. Copying the link leaves the
 * panel open, while both share buttons close it.
 */
package com.mellabex.health.common

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.zenlenix.jkit.LogKit
import com.mellabex.health.R
import com.mellabex.health.tools.bmpToByteArray
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.android.synthetic.main.dialog_fragment_share_panel.*

class SharePanelDialogFragment : CommonDialogFragment() {

    // Default values used when editUI does not replace them. The title and content are resolved
    // when the instance is constructed.
    var shareUrl = "https://share.example"
    var shareTitle = forString(R.string.is_your_health_bodyguard)
    var shareContent = forString(R.string.share_app_content)

    override fun setViewLayout() = R.layout.dialog_fragment_share_panel

    override fun onStart() {
        super.onStart()
        // Full-width dialog anchored at the bottom of the screen
        dialog?.window?.apply {
            this.setLayout(
                GlobalVar.obtain().screenWith,
                attributes.height
            )
            this.setGravity(Gravity.BOTTOM)
        }
    }

    override fun bindEvent() {
        // By the time this runs, editUI has already been applied, so the logged URL is the one
        // that will be shared.
        LogKit.i(this::class.java.simpleName, "url=$shareUrl")
        shareWechatFriends.setOnClickListener {
            shareWechatFriends()
            dismiss()
        }
        shareMoment.setOnClickListener {
            shareMoments()
            dismiss()
        }
        shareLink.setOnClickListener {
            // If there is no activity, clipboardManager is null and nothing is copied.
            val clipboardManager = getSupportActivity()?.let { ContextCompat.getSystemService(it, ClipboardManager::class.java) }
            clipboardManager?.setPrimaryClip(ClipData.newPlainText("下载应用", shareUrl))
            showSuccessToast(R.string.copy_success)
        }
        cancel.setOnClickListener { dismiss() }
    }

    private fun shareMoments() {
        // The return inside run leaves shareMoments itself, so nothing is sent when WeChat is
        // missing.
        if (!WXEntryActivity.iwxApi.isWXAppInstalled) run {
            showErrorToast(R.string.plze_install_we_chat_first)
            return
        }
        val bmp = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        // createScaledBitmap can return the source bitmap itself when it is already 200×200. The
        // source is recycled only when a new bitmap was made, so the thumbnail is never recycled.
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200, true)
        if (thumbBmp != bmp) {
            bmp.recycle()
        }
        val webpage = WXWebpageObject().apply {
            webpageUrl = shareUrl
        }
        WXMediaMessage(webpage).apply {
            title = shareTitle
            description = shareContent
            thumbData = thumbBmp.bmpToByteArray(true)
        }.let {
            SendMessageToWX.Req().apply {
                // The millisecond timestamp gives each request its own transaction string, which
                // WeChat returns in its response.
                transaction = "appdata" + System.currentTimeMillis()
                message = it
                // The Timeline scene posts to Moments rather than to a chat.
                scene = SendMessageToWX.Req.WXSceneTimeline
            }
        }.also {
            WXEntryActivity.iwxApi.sendReq(it)
        }
    }
    // Same steps as shareMoments; only the scene differs.
    private fun shareWechatFriends() {
        if (!WXEntryActivity.iwxApi.isWXAppInstalled) run {
            showErrorToast(R.string.plze_install_we_chat_first)
            return
        }
        val bmp = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        val thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200, true)
        if (thumbBmp != bmp) {
            bmp.recycle()
        }
        val webpage = WXWebpageObject().apply {
            webpageUrl = shareUrl
        }
        WXMediaMessage(webpage).apply {
            title = shareTitle
            description = shareContent
            thumbData = thumbBmp.bmpToByteArray(true)
        }.let {
            SendMessageToWX.Req().apply {
                transaction = "appdata" + System.currentTimeMillis()
                message = it
                // The Session scene sends the link to a chat the user picks.
                scene = SendMessageToWX.Req.WXSceneSession
            }
        }.also {
            WXEntryActivity.iwxApi.sendReq(it)
        }
    }

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            editUI: SharePanelDialogFragment.() -> Unit
        ) {
            // editUI runs after setStyle and before show(), so any property changes it makes are
            // in place when bindEvent wires the buttons.
            val dialog = SharePanelDialogFragment::class.java.newInstance().apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                editUI()
            }
            dialog.show(fragmentManager, null)
        }
    }
}
