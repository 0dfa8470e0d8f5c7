/*
 * Hosts the fence screens by loading FenceListFragment into its container, and keeps the user id
 * and selected fence those fragments share.
 */
package com.mellabex.health.module.fence

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.Fence

/**
 * Describe : 电子围栏设置
 */
class FenceSettingActivity : CommonActivity() {
    /**
     * An absent "arg1" extra yields an empty string.
     */
    val userId: String by lazy { intent.getStringExtra("arg1") ?: "" }

    var selectFence: Fence? = null

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, FenceListFragment())
    }
}
