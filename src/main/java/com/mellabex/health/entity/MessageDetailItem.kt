/*
 * Holds one message from a group's detail list, with mutable read and check flags. It derives a
 * timestamp from createTime and a link parsed from skipParam.
 */
package com.mellabex.health.entity

import com.zenlenix.jkit.JsonKit
import com.mellabex.health.tools.changeTimeToStamp

data class MessageDetailItem(
    val pid: Long,
    val duid: String?,
    val icon: String?,
    val title: String?,
    val content: String?,
    val createTime: String?, // yyyy-MM-dd HH:mm
    var readState: Int,
    val msgGroup: Int, // 1:系统消息、2:健康小助手、3:预警通知、4:医疗咨询、5:在线客服
    val sosList: String,
    var checkEnable: Boolean = false,
    var isCheck: Boolean = false,
    val skipParam: String
) {
    /**
     * Parsed with the minute-precision pattern; null when createTime is null.
     */
    val createTimeMillis get() = createTime?.let {
        changeTimeToStamp(it, "yyyy-MM-dd HH:mm")
    }

    /**
     * Any exception while parsing skipParam into PushContent yields null instead of propagating.
     */
    fun getPushContent() = try {
        JsonKit.getInstance().fromJson(skipParam, PushContent::class.java)
    } catch (e: Exception) {
        null
    }

    val link: String?
        get() {
            // Only push types 1 and 10 give a link, taken from stringParam1; other types or a
            // failed parse give null.
            return when(getPushContent()?.pushType) {
                1, 10 -> getPushContent()?.stringParam1
                else -> null
            }
        }
}
