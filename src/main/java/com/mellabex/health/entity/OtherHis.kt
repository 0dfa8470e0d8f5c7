/*
 * Holds a user's other-history entries; type and userUid must be given, the text fields default to
 * null, and marriage defaults to 0.
 */
package com.mellabex.health.entity

data class OtherHis(
    val allergy: String? = null,
    val date: String? = null,
    val exercise: String? = null,
    val fertility: String? = null,//生育情况
    val marriage: Int = 0,
    val medication: String? = null,
    val menstrual: String? = null,//月经史
    val personal: String? = null,
    val type: Int,
    val userUid: String?
)
