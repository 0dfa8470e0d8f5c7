/*
 * Holds a fixed title and content that can be reassigned after creation.
 */
package com.mellabex.health.entity

data class WatchDetail(val title: String, var content: String)
