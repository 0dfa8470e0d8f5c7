/*
 * Shows a frameless dialog with an agreement text in which the service protocol and privacy policy
 * titles become tappable links, and runs a caller-supplied callback when the user taps agree.
 * Callers go through show, which sets the style, stores onAgree and contentResId on the new
 * instance, and then shows it. initialize later reads contentResId to fill the view, so both
 * fields are set before show is called. Tapping a link opens the matching web page, and tapping
 * agree invokes onAgree before dismissing.
 */
package com.mellabex.health.module.login

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import androidx.fragment.app.FragmentManager
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment
import com.mellabex.health.common.GlobalVar
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.view.AppClickableSpan
import kotlinx.android.synthetic.main.dialog_fragment_agree_guide.*

class AgreeGuideDialogFragment : CommonDialogFragment() {

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            contentResId: Int = R.string.content_agree_guide,
            onAgree: (() -> Unit)? = null
        ) {
            AgreeGuideDialogFragment::class.java.newInstance().apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.also {
                it.onAgree = onAgree
                it.contentResId = contentResId
            }.show(fragmentManager, null)
        }
    }

    private val protocol by lazy { forString(R.string.service_protocol) }

    private val privacy by lazy { forString(R.string.privacy_policy) }

    var onAgree: (() -> Unit)? = null

    var contentResId: Int = R.string.content_agree_guide

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog has been created, so the width is set here. It is
        // the value from getScreenWith minus 70 dp, and the height is left unchanged.
        val window = dialog?.window ?: return
        window.setLayout(
            GlobalVar.obtain().getScreenWith() - UIKit.getDp(70f).toInt(),
            window.attributes.height
        )
    }

    override fun initialize() {
        // The text is loaded from the resource first and then read back as a plain string, so the
        // link titles can be found by text search.
        agreeGuideContent.setText(contentResId)
        agreeGuideContent.text = getAgreementSpannable(agreeGuideContent.text.toString())
        // Without LinkMovementMethod, taps on the clickable spans would not reach their handlers.
        agreeGuideContent.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bindEvent() {
        agree.setOnClickListener {
            onAgree?.invoke()
            dismiss()
        }
    }

    // Only the first occurrence of each title is linked, and both titles must appear in viewText
    // because each index is used directly as a span start. For example, a title found at index 10
    // with length 6 is linked over characters 10 to 16.
    private fun getAgreementSpannable(viewText: String): SpannableString {
        val protocolTextIndex = viewText.indexOf(protocol)
        val privacyTextIndex = viewText.indexOf(privacy)

        return SpannableString(viewText).apply {
            AppClickableSpan.setSpan(this, forColor(R.color.theme), protocolTextIndex, protocolTextIndex + protocol.length) {
                ShowWebActivity.showUserProtocol(requireContext())
            }
            AppClickableSpan.setSpan(this, forColor(R.color.theme), privacyTextIndex, privacyTextIndex + privacy.length) {
                ShowWebActivity.showPrivacyStatement(requireContext())
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_agree_guide
    }
}
