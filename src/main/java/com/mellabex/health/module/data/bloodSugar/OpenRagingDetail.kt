/*
 * Opens BloodSugarRagingDetailActivity for the activity's current start and end. It does nothing
 * when checkMemberEquity(37L) returns false.
 */
package com.mellabex.health.module.data.bloodSugar

import android.content.Intent
import com.mellabex.health.module.data.checkMemberEquity

suspend fun openRagingDetail(activity: BloodSugarDataSummaryXtActivity) {
    if(!activity.checkMemberEquity(37L)) return
    val pair = activity.getCurrentStartEnd()
    Intent(activity, BloodSugarRagingDetailActivity::class.java)
        .apply {
            // The start and end values go as Longs under arg1 and arg2.
            putExtra("arg1", pair.first.toLong())
            putExtra("arg2", pair.second.toLong())
            activity.startActivity(this)
        }
}
