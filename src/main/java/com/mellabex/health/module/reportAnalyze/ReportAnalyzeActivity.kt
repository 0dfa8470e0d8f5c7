/*
 * Loads a ReportAnalyzeListFragment into the shared fragment container layout when the activity
 * initializes.
 */
package com.mellabex.health.module.reportAnalyze

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity

class ReportAnalyzeActivity : CommonActivity() {

    override fun setViewLayout() = R.layout.activity_fragment_container

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, ReportAnalyzeListFragment())
    }


}
