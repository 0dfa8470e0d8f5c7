/*
 * Carries a related user's identity, relation label and VIP state, with optional VIP type,
 * effective date and IMEI.
 */
package com.mellabex.health.entity

data class RelationVipEntity(
    val uid: String,
    val avatar: String?,
    val relation: String,
    val nickName: String,
    val userName: String?,
    val vipState: Int,
    val vipType: Int?,
    val effectiveDate: Long?,
    val imei: String?
)
