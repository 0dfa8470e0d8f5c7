/*
 * Shows the account and security screen by loading AccountSecurityFragment as the root fragment of
 * the shared container layout.
 */
package com.mellabex.health.module.accountSecurity

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity

class AccountSecurityActivity : CommonActivity() {
    override fun setViewLayout() = R.layout.activity_fragment_container

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, AccountSecurityFragment())
    }
}
