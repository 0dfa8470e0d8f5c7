/*
 * Maps blood-oxygen grade codes 40001–40005 to label and colour resources; unlike the
 * blood-pressure and glucose enums it has no UNKNOWN entry.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

/**
 * 血氧
 */
enum class EnumSpo2hRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    GOOD(40001, R.string.spo2h_good, R.color.label_normal),                    //良好
    NORMAL(40002, R.string.spo2h_normal, R.color.label_normal),                   //正常

    //低血氧水平
    LOW_LEVEL1(40003, R.string.spo2h_low_level1, R.color.label_warning2),                //低
    /**
     * LOW_LEVEL2 and LOW_LEVEL3 share label_error; only LOW_LEVEL1 uses label_warning2.
     */
    LOW_LEVEL2(40004, R.string.spo2h_low_level2, R.color.label_error),           //非常低
    LOW_LEVEL3(40005, R.string.spo2h_low_level3, R.color.label_error),                //严重不足
}
