/*
 * Holds one binding-guide entry with a title, content and an Int image value.
 */
package com.mellabex.health.entity

data class BindGuide(
    val title: String,
    val content: String,
    val img: Int
)
