/*
 * Maps body-temperature grade codes 30001–30006, declared in ascending order, to label and colour
 * resources.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

enum class EnumTempRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    /**
     * LOW shares label_error with the fever grades, so colour alone does not show which side of
     * NORMAL a reading falls on.
     */
    LOW(30001, R.string.temperature_too_low, R.color.label_error),           //体温过低
    NORMAL(30002, R.string.temp_normal, R.color.label_normal),              //正常
    HIGH1(30003, R.string.temp_high_level1, R.color.label_error),           //体温过高Ⅰ级
    HIGH2(30004, R.string.temp_high_level2, R.color.label_error),           //体温过高Ⅱ级
    HIGH3(30005, R.string.temp_high_level3, R.color.label_error),           //体温过高Ⅲ级
    HIGH4(30006, R.string.temp_high_level4, R.color.label_error),           //极高热
}
