/*
 * Hosts the change-password flow, starting from ModPwdByOldFragment as the root fragment in the
 * shared container.
 */
package com.mellabex.health.module.accountSecurity

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity

class ModPwdActivity:CommonActivity() {
    override fun setViewLayout() = R.layout.activity_fragment_container

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer,ModPwdByOldFragment())
    }
}
