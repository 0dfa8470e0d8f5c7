/*
 * Holds a contact's name and phone number, with value equality on both fields and a pipe-joined
 * string form.
 */
package com.mellabex.health.entity

import com.mellabex.health.tools.encodeToUnicode

data class JiAiSeriesContact(
    var name:String,
    var phone:String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JiAiSeriesContact) return false

        if (name != other.name) return false
        if (phone != other.phone) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + phone.hashCode()
        return result
    }

    /**
     * Only the name passes through encodeToUnicode, while equals and hashCode use the raw name, so
     * the string form is not used for comparison.
     */
    override fun toString(): String {
        return "${name.encodeToUnicode()}|${phone}"
    }
}
