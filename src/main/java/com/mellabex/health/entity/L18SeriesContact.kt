/*
 * Holds one contact and writes it as name|phone, passing the name through encodeToUnicode and
 * leaving the phone as is.
 */
package com.mellabex.health.entity

import com.mellabex.health.tools.encodeToUnicode

data class L18SeriesContact(
        var name: String,
        var phone: String
) {
    override fun toString(): String {
        return "${name.encodeToUnicode()}|$phone"
    }
}
