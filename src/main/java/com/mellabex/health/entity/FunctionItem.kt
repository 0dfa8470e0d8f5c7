/*
 * Plain mutable holder for one function entry: an icon resource, a label, an optional extra value
 * and two display flags.
 */
package com.mellabex.health.entity

data class FunctionItem(
    var iconRes: Int,
    var nameStr: String,
    var extraInfo: String? = "",    // 扩展字段，显示一个特殊的数值
    var showExtraInfo: Boolean = false,
    var isVisible: Boolean = true
)
