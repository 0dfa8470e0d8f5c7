/*
 * Shows the user agreement screen that a user must accept before going on. The consent text gets
 * two red clickable spans that open the service protocol and the privacy statement pages. The
 * agreement HTML is fetched from the server into agreementContent. The agree button stays disabled
 * until non-empty content has loaded. Agreeing opens PermissionStatementActivity and finishes this
 * screen, while both the quit button and the back key open ConfirmDisagreeDialog.
 */
package com.mellabex.health.module.launch

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.gone
import com.zenlenix.jkit.visible
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.view.AppClickableSpan
import kotlinx.android.synthetic.main.activity_user_activity.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class UserAgreementActivity : CommonActivity() {

    override fun setViewLayout() = R.layout.activity_user_activity

    private val protocol by lazy { forString(R.string.service_protocol) }

    private val privacy by lazy { forString(R.string.privacy_policy) }

    override fun initialize() {
        // Both resource strings must appear in checkFull's text, and indexOf takes the first
        // match. For example, a start of 5 and a length of 4 make the span cover 5 until 9.
        val fullStr = checkFull.text.toString()
        val serviceStart = fullStr.indexOf(protocol)
        val privacyStart = fullStr.indexOf(privacy)


        val ssb = SpannableString(fullStr)
        AppClickableSpan.setSpan(ssb, Color.RED, serviceStart, serviceStart + protocol.length) {

            ShowWebActivity.showUserProtocol(this)
        }

        AppClickableSpan.setSpan(ssb, Color.RED, privacyStart, privacyStart + privacy.length) {
            ShowWebActivity.showPrivacyStatement(this)
        }

        checkFull.text = ssb
        // Without LinkMovementMethod, taps would not reach the clickable spans.
        checkFull.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun bindEvent() {
        agreeToUse.setOnClickListener {
            startActivity(Intent(this@UserAgreementActivity, PermissionStatementActivity::class.java))
            // Finishing here means that pressing back on the permission screen does not return to
            // this screen.
            finish()
        }
        quitApp.setOnClickListener {
            showConfirmDisagreeDialog()
        }

    }

    override fun doExtra() {
        fetchStatement()
    }

    /**
     * The back key does not close this screen; it shows the same confirmation as quitApp.
     */
    override fun onBackPressedSupport() {
        showConfirmDisagreeDialog()
    }

    private fun showConfirmDisagreeDialog() {
        val dialog =
            ConfirmDisagreeDialog::class.java.newInstance()
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        dialog.show(supportFragmentManager, null)
    }

    private fun fetchStatement() {

        rxLifeScope.execute({
            // Agreeing is blocked for the whole request. Only non-empty content re-enables it
            // below, so empty content or a failure leaves the button disabled.
            agreeToUse.isEnabled = false
            agreeToUse.alpha = 0.5f
            val statement = getRequest(
                "/client/agreement/getAgreement",
                hashMapOf("type" to 3),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(AgreementParser())
                .await()
            if (!statement.content.isNullOrEmpty()) {
                // FROM_HTML_MODE_COMPACT needs API 24; older versions use the single-argument
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    agreementContent.text =
                        Html.fromHtml(
                            statement.content,
                            Html.FROM_HTML_MODE_COMPACT          // ← 值为 63
                        )
                } else {
                    agreementContent.text = Html.fromHtml(statement.content)
                }

                agreeToUse.isEnabled = true
                agreeToUse.alpha = 1f
            }
        }, {

            // The button stays disabled here, so the user can still only quit.
            agreementContent.setText(R.string.request_content_invalid)

        }, {
            loading.visible()
        }, {
            loading.gone()
        })
    }


}
