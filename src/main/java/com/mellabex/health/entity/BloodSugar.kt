/*
 * One blood sugar reading, with its time period code mapped to a display label string resource.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

data class BloodSugar(
    val ghb:Double,
    val gradeCode:Int,
    val measureMode:Int,
    val recordTime:Long,
    val timePeriod:Int, //1:空腹  2:早餐后 3:午餐/晚餐前 4 随机
    val uid:String
){
    val bsTypeStringRes:Int get() {
        // Only codes 1 to 3 get their own labels; any other code, such as 4, falls back to the
        // random label.
        return when(timePeriod){
            1->R.string.fasting_bs
            2->R.string.postprandial_bs
            3->R.string.before_meal_bs
            else->R.string.random_bs
        }
    }
}
