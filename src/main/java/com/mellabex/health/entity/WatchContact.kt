/*
 * Turns one watch contact into a comma-separated command string.
 */
package com.mellabex.health.entity

import com.mellabex.health.tools.encodeToUnicode

data class WatchContact(
    var contactName: String?,
    var contactPhone: String?,
    var sosFlag: Boolean = false,
){
    fun toCmd(): String {
        // A null phone or name is written as the text null; sosFlag becomes 1 or 0.
        return "$contactPhone,${contactName?.encodeToUnicode()},${sosFlag.run { if (this) 1 else 0 }}"
    }
}
