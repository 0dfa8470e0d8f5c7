/*
 * Int fields default to 0 and inputType to 1, while content starts empty and stays mutable.
 */
package com.mellabex.health.entity

data class WearerInfoItem(
    val title: Int = 0,
    val hint: Int = 0,
    val unit: Int = 0,
    val endIcon: Int = 0,
    // 输入框类型，默认为 1
    val inputType: Int = 1,
    var content: String = ""
)
