/*
 * Holds a response's status, message and optional ECStatus data.
 */
package com.mellabex.health.entity

class CardECStatus {

    var data: ECStatus? = null
    var message: String? = null
    var status = 1


    /**
     * Inner class, so instances need an outer CardECStatus.
     */
    inner class ECStatus(
        // 实名状态 0 未实名，1实名中，2实名成功，3实名失败，4实名失败（人为）
        val realNameStatus: Int,
        val reason: String?,
        val msisdn: String?,
        val iccid: String?,
        val date: String?,
    )
}
