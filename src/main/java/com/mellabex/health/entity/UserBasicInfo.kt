package com.mellabex.health.entity

/**
 * A user's daily goals: steps, sleep in minutes, calories and distance.
 */
data class UserBasicInfo(
    val stepTarget: Int,
    val sleepTarget: Int,
    val calorieTarget: Int,
    val distanceTarget: Int
)
