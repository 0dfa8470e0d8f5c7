/*
 * One page of BPHistoryItem records with its paging counters; the record list may be null.
 */
package com.mellabex.health.entity

data class BpHistoryInfo(
    val total:Int,
    val size:Int,
    val current:Int,
    val pages:Int,
    val records: List<BPHistoryItem>?,
)
