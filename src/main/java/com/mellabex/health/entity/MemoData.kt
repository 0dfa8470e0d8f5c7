/*
 * Holds one memo record; content, cron and state can change, while duid and createUserUid are
 * fixed.
 */
package com.mellabex.health.entity

data class MemoData(
    val duid: String,
    val createUserUid: String,
    var content: String,
    var cron: String,
    var state: Int
)
