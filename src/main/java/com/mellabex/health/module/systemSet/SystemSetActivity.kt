/*
 * Hosts the system settings screen: a generic container layout, into which initialize loads
 * SystemSetFragment as the root fragment of fragmentContainer.
 */
package com.mellabex.health.module.systemSet

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity

/**
 * 系统设置页面
 *
 */
class SystemSetActivity : CommonActivity() {

    /**
     * @see CommonActivity.setViewLayout
     */
    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    /**
     * @see CommonActivity.initialize
     */
    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, SystemSetFragment())
    }
}
