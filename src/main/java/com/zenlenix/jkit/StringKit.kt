/*
 * Validates strings with precompiled, fully anchored regexes and joins nullable parts, skipping
 * null or empty ones; combineString("-", "a", null, "", "b") gives a-b.
 */
package com.zenlenix.jkit

/**
 * String checks and joins.
 */
object StringKit {

    /**
     * 13800000001 matches; twelve digits or a leading 0 do not.
     */
    private val phoneRegex = Regex("^1\\d{10}$")
    /**
     * Accepts 12 and -3.5; rejects 1., .5, +1 and 1e3.
     */
    private val numberRegex = Regex("^-?\\d+(\\.\\d+)?$")

    /** A mainland mobile number: 11 digits starting with 1. */
    fun isPhone(text: String): Boolean = phoneRegex.matches(text)

    /** An integer or decimal number, optionally negative. */
    fun isNumber(text: String): Boolean = numberRegex.matches(text)

    /** Joins the parts that are neither null nor empty with separator. */
    fun combineString(separator: String, vararg parts: String?): String =
        parts.filterNot { it.isNullOrEmpty() }.joinToString(separator)
}
