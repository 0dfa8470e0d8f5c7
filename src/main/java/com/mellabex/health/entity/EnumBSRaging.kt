/*
 * Maps blood-glucose grade codes to label and colour resources; the three highest grades use
 * 51004–51006 instead of continuing from 50003.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

/**
 * 血糖
 */
enum class EnumBSRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    /**
     * Codes 50001–50003 also appear in EnumSleepRaging and EnumUaUcRaging, so a code alone does
     * not tell which enum it belongs to.
     */
    LOW(50001, R.string.raging_bs_low, R.color.label_4),//低血糖
    NORMAL(50002, R.string.raging_bs_normal, R.color.label_normal),//正常
    HIGH_LITTLE(50003, R.string.raging_bs_high_little, R.color.label_error),//血糖偏高
    HIGH_MIDDLE(51004, R.string.raging_bs_high_mid, R.color.label_error),//血糖较高
    HIGH_HIGH(51005, R.string.raging_bs_high_high, R.color.label_error),//血糖高
    HIGH_EXTREME(51006, R.string.raging_bs_high_extreme, R.color.label_error),//血糖过高

    UNKNOWN(-1, R.string.uncertainty, R.color.text_1)
}
