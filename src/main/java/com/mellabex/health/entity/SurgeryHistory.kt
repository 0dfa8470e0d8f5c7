/*
 * Merges the main and other surgery lists into one, treating either missing list as empty.
 */
package com.mellabex.health.entity

data class SurgeryHistory(
    val operations: List<Surgery>?,
    val otherOperations: List<Surgery>?
) {

    val surgeryList: List<Surgery> get() {
        return (operations ?: arrayListOf()) + (otherOperations ?: arrayListOf())
    }
}
