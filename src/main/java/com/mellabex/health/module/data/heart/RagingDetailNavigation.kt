/*
 * Suspends on the membership check for equity 29. Only if it passes does it open
 * HeartRagingDetailActivity, with the current start and end times as Long extras arg1 and arg2.
 */
package com.mellabex.health.module.data.heart

import android.content.Intent
import com.mellabex.health.module.data.checkMemberEquity

/**
 * Open raging detail list after membership check.
 */
internal suspend fun HeartDataSummaryActivity.openRagingDetailIfMember() {
    if (!checkMemberEquity(29L)) return
    val (startTime, endTime) = getCurrentStartEnd()
    val intent = Intent(this, HeartRagingDetailActivity::class.java)
    intent.putExtra("arg1", startTime.toLong())
    intent.putExtra("arg2", endTime.toLong())
    startActivity(intent)
}
