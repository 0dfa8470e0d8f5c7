/*
 * Holds one disease entry with name, date and id, all nullable.
 */
package com.mellabex.health.entity

data class Diseases(
    val disease: String?,
    val diseaseDate: String?,
    val diseaseDuid: String?
)
