/*
 * Mutable record of one whitelist number with its iccid, msisdn, state and deletion fields;
 * sosFlag defaults to false when omitted.
 */
package com.mellabex.health.entity

data class FSeriesWhiteListContact(
    var state: Int,
    var delete_state: Int,
    var delete_request: Int,
    var delete_month: String?,
    var iccid: String?,
    var msisdn: String?,
    var whitenumber: String?,
    var remark: String?,
    var sosFlag: Boolean = false,
)
