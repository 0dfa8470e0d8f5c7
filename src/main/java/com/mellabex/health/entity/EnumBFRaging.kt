/*
 * Maps blood-lipid risk grade codes 140001–140004 to label strings; colorRes is 0 for every entry,
 * so no colour resource comes from here.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

/**
 * 血脂
 */
enum class EnumBFRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    NORMAL(140001, R.string.bf_normal, 0),//正常
    MIDDLE(140002, R.string.bf_middle_risk, 0),//中风险
    HIGH(140003, R.string.bf_high_risk, 0),//高风险
    EXTREME(140004, R.string.bf_extreme_high_risk, 0);//极高风险
}
