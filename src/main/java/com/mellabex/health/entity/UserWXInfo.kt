package com.mellabex.health.entity

/**
 * WeChat account behind an auth code; register is false when no app account is linked to it yet.
 */
data class UserWXInfo(
    val openId: String?,
    val unionid: String?,
    val register: Boolean
)
