/*
 * Typed factories pair a SharedPreferences getter with the matching Editor putter and wrap both in
 * one generic delegate. A property declared this way reads and writes a single key.
 */
package com.mellabex.health.mmkv

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates over the stores GlobalVar holds (configMMKV, userMMKV). Each read goes to the
 * store, each write is committed at once, so a restart reads what was written last.
 */
private class PrefsProperty<T>(
    private val prefs: SharedPreferences,
    private val read: SharedPreferences.() -> T,
    private val write: SharedPreferences.Editor.(T) -> Unit
) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.read()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // commit writes synchronously on the calling thread before returning.
        prefs.edit().apply { write(value) }.commit()
    }
}

fun SharedPreferences.boolean(key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> =
    PrefsProperty(this, { getBoolean(key, default) }, { putBoolean(key, it) })

fun SharedPreferences.int(key: String, default: Int): ReadWriteProperty<Any?, Int> =
    PrefsProperty(this, { getInt(key, default) }, { putInt(key, it) })

/**
 * Stored as the raw bits of the double in a long.
 */
fun SharedPreferences.double(key: String, default: Double): ReadWriteProperty<Any?, Double> =
    PrefsProperty(this, {
        // The contains check is needed because getLong's 0L fallback would decode to 0.0 rather
        // than to default. For example, a missing key with default 36.5 reads 36.5.
        if (contains(key)) java.lang.Double.longBitsToDouble(getLong(key, 0L)) else default
    }, { putLong(key, java.lang.Double.doubleToRawLongBits(it)) })

/**
 * Writing null removes the key, so the next read gives the default again.
 */
fun SharedPreferences.string(key: String, default: String?): ReadWriteProperty<Any?, String?> =
    PrefsProperty(this, { getString(key, default) }, { if (it == null) remove(key) else putString(key, it) })

/**
 * The JvmName avoids a clash with the extension boolean, which compiles to the same static
 * signature (SharedPreferences, String, boolean).
 */
@JvmName("booleanOf")
fun boolean(prefs: SharedPreferences, key: String, default: Boolean) = prefs.boolean(key, default)

/**
 * The default is null, so a missing key reads as null.
 */
fun string(prefs: SharedPreferences, key: String) = prefs.string(key, null)

/**
 * Removes every key of the store.
 */
fun SharedPreferences.clearAll() {
    // commit applies the clear synchronously.
    edit().clear().commit()
}
