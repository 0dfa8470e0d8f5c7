/*
 * Holds two Int account status codes, setPasswordStatus and wxBindStatus.
 */
package com.mellabex.health.entity

data class AccountStatus(
    val setPasswordStatus: Int,
    val wxBindStatus: Int
)
