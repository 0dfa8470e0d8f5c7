/*
 * Carries one system message with its push and message types, title, content, icon and skip
 * parameter.
 */
package com.mellabex.health.entity

/**
 * Only readState is a var, so it can be updated in place after construction; every other field,
 * including unReadNum, stays fixed.
 */
data class SystemMessage(
    val pid: Long,
    val duid: String,
    val createTime: String?,
    val pushType: String?,
    val msgType: String?,
    val title: String?,
    val content: String?,
    var readState: Int,
    val skipParam: String?,
    val unReadNum: Int,
    val icon: String?,
)
