/*
 * Maps blood-pressure grade codes 10001–10007 to a label string and colour resource, with UNKNOWN
 * holding code -1 outside that range.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

/**
 * 血压
 */
enum class EnumBPRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    LOW(10001, R.string.raging_bp_low, R.color.label_warning),              // 偏低
    GOOD(10002, R.string.raging_bp_good, R.color.label_normal),             // 理想
    NORMAL(10003, R.string.raging_bp_normal, R.color.label_normal),         // 正常
    NORMAL_HIGH(10004, R.string.raging_bp_normal_high, R.color.label_normal),       //正常偏高
    /**
     * Colour climbs in three steps: label_warning for LOW, label_normal from GOOD to NORMAL_HIGH,
     * and label_error for the three hypertension levels.
     */
    HIGH_LEVEL1(10005, R.string.raging_bp_high_level1, R.color.label_error),        //1级高血压
    HIGH_LEVEL2(10006, R.string.raging_bp_high_level2, R.color.label_error),        //2级高血压
    HIGH_LEVEL3(10007, R.string.raging_bp_high_level3, R.color.label_error),        //3级高血压

    UNKNOWN(-1, R.string.uncertainty, R.color.text_1)
}
