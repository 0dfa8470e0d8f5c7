/*
 * Holds one agreement record: its content or link, language, Int type and Int version number.
 */
package com.mellabex.health.entity

data class Agreement(
    val channelName: String?,
    val content: String?,
    val createTime: String?,
    val language: String?,
    val link: String?,
    val name: String?,
    val remarks: String?,
    val type: Int,
    val version: Int
)
