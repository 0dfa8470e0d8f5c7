/*
 * Holds daily record counts by status. countList fixes the order as normal, sub-health, abnormal,
 * unrecorded, and totalCount sums that list, so it is 0 by default.
 */
package com.mellabex.health.entity

data class HomeHisItem(
    val abnormalQuantity: Int = 0,
    val normalQuantity: Int = 0,
    val subHealthQuantity: Int = 0,
    val unrecordQuantity: Int = 0
) {

    val countList: List<Int>
        get() = mutableListOf(
            normalQuantity,
            subHealthQuantity,
            abnormalQuantity,
            unrecordQuantity
        )

    val totalCount
        get() = countList.sum()
}
