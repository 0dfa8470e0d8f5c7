/*
 * Maps two code families to label and colour resources: snoring grades 50001–50004 and sleepiness
 * (ESS) grades 11101–11105.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

enum class EnumSleepRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    NORMAL(50001, R.string.sleep_normal, R.color.label_normal),//正常
    LOW_LEVEL(50002, R.string.snore_little, R.color.label_warning),
    MIDDLE(50003, R.string.snore_middle, R.color.label_warning2),
    HIGH(50004, R.string.snore_high, R.color.label_error),

    /**
     * Colour rises from label_warning through label_warning3 to label_error; levels 4 and 5 share
     * label_error.
     */
    ESS_LEVEL1(11101, R.string.ess_level1, R.color.label_warning),//轻度困倦
    ESS_LEVEL2(11102, R.string.ess_level2, R.color.label_warning2),//轻度嗜睡
    ESS_LEVEL3(11103, R.string.ess_level3, R.color.label_warning3),//中度嗜睡
    ESS_LEVEL4(11104, R.string.ess_level4, R.color.label_error),//严重嗜睡
    ESS_LEVEL5(11105, R.string.ess_level5, R.color.label_error),//高度危险人群
}
