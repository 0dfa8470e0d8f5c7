/*
 * Parsed from page JSON for native navigation; each target reads different fields.
 */
package com.mellabex.health.module.h5

data class NativeNavigateParams(
    val id: Long = 0,
    val uId: String?,
    val time: Long = 0,
    val duid: String?,
)
