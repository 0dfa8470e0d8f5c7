/*
 * A health risk entry whose name and value default to null and status to zero.
 */
package com.mellabex.health.entity

data class HealthRisk(
    val name: String? = null,
    val value: String? = null,
    val status: Int = 0
)
