/*
 * Summarises one message group: its latest content, its unread count and the time of its last
 * message, with the numeric group code mapped to a string-resource title.
 */
package com.mellabex.health.entity

import com.mellabex.health.R
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.forString

data class MessageItem(
    val icon: String?,
    val msgGroup: Int, // 1:系统消息、2:健康小助手、3:预警通知、4:医疗咨询、5:在线客服
    val msgTime: String?, // yyyy-MM-dd HH:mm:ss
    val latestContent: String?,
    val unreadCount: Int
) {
    /**
     * Group codes outside 1 to 5 fall back to an empty name instead of failing.
     */
    val msgGroupName: String
        get() {
            return when(msgGroup) {
                1 -> forString(R.string.system_message)
                2 -> forString(R.string.app_health_tip)
                3 -> forString(R.string.pre_warn_notify_message)
                4 -> forString(R.string.health_consult)
                5 -> forString(R.string.online_service)
                else -> ""
            }
        }

    /**
     * This pattern includes seconds, unlike the detail item's; null when msgTime is null.
     */
    val msgTimeMillis
        get() = msgTime?.let {
            changeTimeToStamp(it, "yyyy-MM-dd HH:mm:ss")
        }
}
