/*
 * Kotlin helpers for rounding numbers to text, null-or-zero checks and values chosen by a
 * condition.
 */
package com.zenlenix.jkit

import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * The number as text with scale decimals, rounded half up, with a dot whatever the locale.
 */
fun Double.round(scale: Int = 1): String = String.format(Locale.ROOT, "%.${scale}f", this)

/** Rounded from the float's own decimal form (1.15f gives 1.2, not the 1.1 of its double). */
fun Float.round(scale: Int = 1): String = toString().toDouble().round(scale)

@OptIn(ExperimentalContracts::class)
fun Number?.isNullOrZero(): Boolean {
    contract {
        // A false result tells the compiler the receiver is not null, so callers get a smart cast.
        returns(false) implies (this@isNullOrZero != null)
    }
    // Compares as a double, so 0, 0L, 0.0f and -0.0 all count as zero.
    return this == null || toDouble() == 0.0
}

/**
 * value when the receiver is true, else null. value is worked out before the call either way.
 */
fun <T> Boolean.then(value: T): T? = if (this) value else null

/**
 * Java sees the extension above as then(boolean, Object) too, so this one needs another name.
 */
@JvmName("thenIf")
fun <T> then(condition: Boolean, value: T): T? = condition.then(value)
