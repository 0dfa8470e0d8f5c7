/*
 * Titled entry whose arrow shows by default, while checkbox and checked state start off.
 */
package com.mellabex.health.entity

data class WatchFun(
    val title: String,
    // 显示箭头
    val hasArrow: Boolean = true,
    val hasCheckBox: Boolean = false,
    val isCheck: Boolean = false
)
