/*
 * Holds a card's type, text, icon, link and path; only type is non-null.
 */
package com.mellabex.health.entity

data class HomeSubCard(
    val cardType: String?,
    val desc: String?,
    val duid: String?,
    val icon: String?,
    val link: String?,
    val path: String?,
    val title: String?,
    val type: Int
)
