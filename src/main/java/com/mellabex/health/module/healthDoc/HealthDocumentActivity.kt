/*
 * Hosts the health document screens in one fragment container and decides whose file they show. It
 * opens either the document menu or, when given an index, the past medical history list directly.
 */
package com.mellabex.health.module.healthDoc

import androidx.core.os.bundleOf

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV

/**
 * 健康文档
 */
class HealthDocumentActivity : CommonActivity() {

    @get:JvmName("getUserId_2")
    val userId: String? by lazy {
        // An arg1 extra wins, and the selected family member is the fallback, so userId is null
        // only when both are absent.
        intent.getStringExtra("arg1") ?: UserConfigMMKV.selectedFamilyId
    }

    val showIndex: Int by lazy {
        intent.getIntExtra("arg2", -1)
    }

    override fun setViewLayout() = R.layout.activity_fragment_container

    override fun initialize() {
        // Any non-negative arg2 skips the menu and opens RiskHisFragment with arg1 0, the same
        // list as the menu's past medical history row. The index value itself is not used beyond
        // this check.
        if (showIndex < 0) {
            loadRootFragment(R.id.fragmentContainer, HealthDocumentFragment())
        } else {
            loadRootFragment(R.id.fragmentContainer, RiskHisFragment().apply {
                arguments = bundleOf("arg1" to 0)
            })
        }
    }

}
