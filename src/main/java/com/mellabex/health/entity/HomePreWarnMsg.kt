/*
 * Carries one warning message entry with its unread counters. createTimeMillis turns createTime
 * into epoch milliseconds on each read.
 */
package com.mellabex.health.entity

import com.mellabex.health.tools.changeTimeToStamp

data class HomePreWarnMsg(
    val content: String?,
    val createTime: String?,
    val duid: String?,
    val icon: String?,
    val msgGroup: String?,
    val msgType: String?,
    val phone: String?,
    val pid: Long,
    val pushType: String?,
    val readState: Int,
    val skipParam: String?,
    val sosList: String?,
    val title: String?,
    val type: Int,
    val uid: String?,
    val unReadNum: Int,
    val unreadCount: Int,
    val userName: String?
) {
    /**
     * A null createTime gives null without calling changeTimeToStamp. This pattern stops at
     * minutes, unlike the seconds pattern used for bindTime.
     */
    val createTimeMillis: Long?
        get() = createTime?.let { changeTimeToStamp(it, "yyyy-MM-dd HH:mm") }
}
