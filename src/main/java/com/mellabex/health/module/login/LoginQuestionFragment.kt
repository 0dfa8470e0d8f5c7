/*
 * Shows a help screen for login problems, with a back button, an entry that opens the password
 * reset activity, and an entry that opens the phone dialer with a fixed number filled in.
 */
package com.mellabex.health.module.login

import android.content.Intent
import android.net.Uri
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import kotlinx.android.synthetic.main.fragment_login_question.*

class LoginQuestionFragment : CommonFragment() {

    override fun initialize() {
        setAppBarTitle(R.string.have_login_question)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
        resetPwdLayout.setOnClickListener {
            startActivity(Intent(supportActivity, ResetPwdActivity::class.java))
        }
        callServiceLayout.setOnClickListener {
            // ACTION_DIAL only fills in the dialer and needs no call permission, so the user still
            // places the call.
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "12300000000")).also {
                startActivity(it)
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_login_question
    }
}
