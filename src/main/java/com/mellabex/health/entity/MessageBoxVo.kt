/*
 * Holds one message box entry as plain strings; iconImg is the only field that cannot be null.
 */
package com.mellabex.health.entity

data class MessageBoxVo(
    val bgImg: String?,
// {"color":"#FF552E","text":"点赞"}
    val button: String?,
    val iconImg: String,
    val jumpType: String?,
    val params: String?,
    val recordTime: String?,
    val subTitle: String?,
    val title: String?,
    val uid: String?
)
