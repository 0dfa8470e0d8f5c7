/*
 * Opens SleepRagingDetailActivity for the summary screen's current range, passing start and end as
 * arg1 and arg2, but only after checkMemberEquity returns true.
 */
package com.mellabex.health.module.data.sleep

import android.content.Intent
import com.mellabex.health.module.data.checkMemberEquity

suspend fun openSleepRagingDetail(activity: SleepDataSummaryXtActivity) {
    //判断会员
    if (!checkMemberEquity(activity, 31L)) return
    val params = activity.getCurrentStartEnd()
    val i = Intent(activity, SleepRagingDetailActivity::class.java)
    i.putExtra("arg1", params.first)
    i.putExtra("arg2", params.second)
    activity.startActivity(i)
}
