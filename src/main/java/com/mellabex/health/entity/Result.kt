/*
 * Minimal reply envelope.
 */
package com.mellabex.health.entity

/**
 * The bare response envelope, for requests whose data is not needed.
 */
data class Result(
    val code: Int,
    val msg: String?
) {
    /**
     * Only code 200 counts as success, and msg plays no part.
     */
    val isSucceed: Boolean
        get() = code == 200
}
