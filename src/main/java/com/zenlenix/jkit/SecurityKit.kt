/*
 * Hashes text to MD5 hex: toByteArray encodes UTF-8 and %02x writes two digits per byte, so the
 * result is always 32 characters.
 */
package com.zenlenix.jkit

import java.security.MessageDigest

object SecurityKit {

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    fun toMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}

fun String.toMD5(): String = SecurityKit.toMD5(this)
