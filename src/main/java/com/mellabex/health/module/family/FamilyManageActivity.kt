/*
 * Hosts the family screens in one fragment container, picking the root fragment from the int extra
 * "arg1".
 */
package com.mellabex.health.module.family

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity

class FamilyManageActivity : CommonActivity() {

    companion object {
        const val ACTION_SHOW = 0
        const val ACTION_ADD = 1
    }

    /**
     * Read once on first access. A missing extra gives 0, which shows the list, and any other
     * value loads no fragment.
     */
    val action by lazy {
        intent.getIntExtra("arg1", 0)
    }

    var selectFamilyUserId: String? = null

    override fun initialize() {
        when (action) {
            ACTION_SHOW -> loadRootFragment(R.id.fragmentContainer, FamilyListFragment())
            ACTION_ADD -> loadRootFragment(R.id.fragmentContainer, FamilyBasicEditFragment())
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

}
