/*
 * Maps low, normal and high grade codes 50001–50003, plus UNKNOWN at -1, to label and colour
 * resources.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

/**
 * 尿酸UA和尿钙UC 一样的
 */
enum class EnumUaUcRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    LOW(50001, R.string.too_low, R.color.label_4),//低
    NORMAL(50002, R.string.normal, R.color.label_normal),//正常
    HIGH(50003, R.string.too_high, R.color.label_error),//偏高

    UNKNOWN(-1, R.string.unknown, R.color.text_1)
}
