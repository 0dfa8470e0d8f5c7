/*
 * Hosts the login flow in a single fragment container, starting with phone-number login after
 * initPhoneNumAuth and accelerate from the parent class have run. It also builds the agreement
 * text with tappable protocol and privacy links. Back presses move from email login to phone
 * login, from phone login to the auth page, and otherwise fall back to the default behaviour.
 */
package com.mellabex.health.module.login

import android.text.SpannableString
import com.mellabex.health.R
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.launch.OneKeyLoginAbsActivity
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.view.AppClickableSpan

class LoginActivity : OneKeyLoginAbsActivity() {

    private val protocol by lazy { forString(R.string.service_protocol) }

    private val privacy by lazy { forString(R.string.privacy_policy) }

    override fun initialize() {
        initPhoneNumAuth()
        accelerate()
        // Phone login is the first screen placed into fragmentContainer.
        loadRootFragment(R.id.fragmentContainer, LoginByPhoneFragment())
    }

    /**
     * Uses the same linking as the agreement dialog, but opens the pages with this activity as
     * context. It is public so other classes can call it, and viewText must contain both titles.
     */
    fun getAgreementSpannable(viewText: String): SpannableString {
        val protocolTextIndex = viewText.indexOf(protocol)
        val privacyTextIndex = viewText.indexOf(privacy)

        return SpannableString(viewText).apply {
            AppClickableSpan.setSpan(this, forColor(R.color.theme), protocolTextIndex, protocolTextIndex + protocol.length) {
                ShowWebActivity.showUserProtocol(this@LoginActivity)
            }
            AppClickableSpan.setSpan(this, forColor(R.color.theme), privacyTextIndex, privacyTextIndex + privacy.length) {
                ShowWebActivity.showPrivacyStatement(this@LoginActivity)
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun onBackPressedSupport() {
        // Only the other screens leave through the default back handling, because email and phone
        // login each redirect instead.
        when (topFragment) {
            is LoginByEmailFragment -> replaceFragment(LoginByPhoneFragment(), false)
            is LoginByPhoneFragment -> startAuthPage(false, true)
            else -> super.onBackPressedSupport()
        }
    }
}
