package com.mellabex.health.entity

/** 紧急联系人
 */
data class SOSContact(
        var name: String,
        var phone: String
)
