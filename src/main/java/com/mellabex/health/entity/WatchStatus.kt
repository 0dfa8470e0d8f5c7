/*
 * Wraps one integer state value in an immutable data class.
 */
package com.mellabex.health.entity

data class WatchStatus(
    val state: Int
)
