/*
 * Latest reading for each period with its goal text, a recent reading list and a result; all but
 * lastTime may be null.
 */
package com.mellabex.health.entity

data class BloodSugarSummary(
    val afterBs:BloodSugar?,
    val afterGoal:String?,
    val fastBs:BloodSugar?,
    val fastGoal:String?,
    val frontBs:BloodSugar?,
    val last30BloodSugars: List<BloodSugar>?,
    val lastTime:Long,
    val randomBs:BloodSugar?,
    val result:String?
)
