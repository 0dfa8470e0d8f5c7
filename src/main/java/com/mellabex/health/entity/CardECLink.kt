/*
 * Holds a response's status, message and optional ECLink data.
 */
package com.mellabex.health.entity

class CardECLink {
    var data: ECLink? = null
    var message: String? = null
    var status = 1


    /**
     * Being inner, constructing it needs a CardECLink instance.
     */
    inner class ECLink(
        val busiSeq: String?,
        val url: String?,
        val msisdn: String?,
        val iccid: String?,
        val date: String?,
    )
}
