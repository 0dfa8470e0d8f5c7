/*
 * Holds one order record and derives a display string for its creation time.
 */
package com.mellabex.health.entity

import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.forString

data class OrderInfo(
    val activationDuid: String?,
    val activationMethod: Int,
    val amount: Int,
    val createTime: String?,
    val createUserUid: String?,
    val duid: String?,
    val memberDuid: String?,
    val membershipDuid: String?,
    val orderId: String?,
    val paymentMethod: Int,
    val paymentUid: String?,
    val pid: Int,
    val processStatus: Int,
    val state: Int,
    val uid: String?,
    val version: Int
) {
    /**
     * Null when createTime is null; otherwise createTime is parsed with yyyy-MM-dd HH:mm into a
     * stamp, then reformatted with a pattern read from string resources.
     */
    val createTimeStr: String?
        get() = createTime?.let {
            return TimeKit.toPatternString(
                changeTimeToStamp(
                    it,
                    "yyyy-MM-dd HH:mm"
                ), forString(R.string.yyyy_mm_dd_hh_mmm)
            )
        }

}
