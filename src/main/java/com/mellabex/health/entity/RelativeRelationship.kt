/*
 * Wraps a single relationship label string.
 */
package com.mellabex.health.entity

data class RelativeRelationship(
    val relationShip: String
)
