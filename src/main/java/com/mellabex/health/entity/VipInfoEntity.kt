/*
 * Holds a member's VIP status, usage counts and bound-doctor details, and derives two values on
 * read: the expiry date string parsed into a timestamp, and the doctor avatar path joined to a
 * fixed admin host.
 */
package com.mellabex.health.entity

import com.mellabex.health.tools.changeTimeToStamp

data class VipInfoEntity(
    val vipDuid: String?,
    val vipType: Int?,
    val userName: String,
    val memberState: Int,
    val effectiveDate: Long?,
    val repostMonthNumber: Int?,
    val repostInterpretNumber: Int?,
    val ecgNumber: Int?,
    val ecgPrice: Number?,
    val isBindingDevice: Boolean,
    val isRegisterWithOneYear: Boolean,
    val hasBindDoctor: Boolean,
    val hospitalName: String?,
    val departmentName: String?,
    val deptId: Long,
    val doctorAvatar: String?,
    val doctorName: String?,
    val doctorTechnical: String?,
    val doctorUid: String?,
    val memberDuid: String?,
    val memberName: String?,
    val memberExpiryDate: String?,
    val doctorImId: Long
) {
    val memberExpiryTime: Long?
        get() {
            // Stays null when no expiry date is set; otherwise the string is parsed with the
            // yyyy-MM-dd pattern.
            return memberExpiryDate?.let { changeTimeToStamp(it, "yyyy-MM-dd") }
        }

    val realDoctorAvatar: String
        get() {
            // A null avatar yields the bare host prefix, so the result is never null.
            return "https://api.health-app.example/admin" + (doctorAvatar ?: "")
        }
}
