/*
 * Shares one Gson across the app through a property, a getter, a member function and top-level
 * functions, all usable from Java.
 */
package com.zenlenix.jkit

import com.google.gson.Gson

/**
 * One shared Gson.
 */
object JsonKit {

    /**
     * Renames the getter for Java so it does not clash with getInstance.
     */
    @get:JvmName("gson")
    val instance: Gson = Gson()

    fun getInstance(): Gson = instance

    fun parseToJson(any: Any?): String = instance.toJson(any)
}

fun parseToJson(any: Any?): String = JsonKit.parseToJson(any)

@JvmName("toJson")
fun Any.parseToJson(): String = JsonKit.parseToJson(this)
