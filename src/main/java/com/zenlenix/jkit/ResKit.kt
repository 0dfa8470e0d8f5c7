/*
 * Loads strings, colors, drawables and theme-attribute colors from Android resources, as Context
 * extensions, as Fragment extensions that go through the fragment's activity and fall back when it
 * is null, and through ResKit for static-style calls.
 */
package com.zenlenix.jkit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

fun Context.strRes(resId: Int): String = this.getString(resId)
/**
 * A fragment with no activity yields an empty string.
 */
fun Fragment.strRes(resId: Int): String = activity?.strRes(resId) ?: ""
fun Context.colorRes(resId: Int): Int = ContextCompat.getColor(this, resId)
/**
 * A fragment with no activity yields opaque white.
 */
fun Fragment.colorRes(resId: Int): Int =
    activity?.colorRes(resId) ?: Color.parseColor("#FFFFFFFF")

/**
 * The !! makes a null drawable from ContextCompat throw.
 */
fun Context.drawable(resId: Int): Drawable = ContextCompat.getDrawable(this, resId)!!
fun Fragment.drawable(resId: Int): Drawable? = activity?.drawable(resId)

/**
 * Resolves the attribute through the context's theme, then loads the color by the resource id that
 * it refers to.
 */
fun forAttrColor(context: Context, @AttrRes attrId: Int): Int {
    val outValue = TypedValue()
    context.theme.resolveAttribute(attrId, outValue, true)
    val colorRes = outValue.resourceId
    return ContextCompat.getColor(context, colorRes)
}

/**
 * Without the rename, this extension and the top-level function would share the same (Context,
 * Int) JVM signature.
 */
@JvmName("forAttrColorOf")
fun Context.forAttrColor(@AttrRes attrId: Int): Int = forAttrColor(this, attrId)

/**
 * The same helpers called as `ResKit.x(context, ..)`.
 */
object ResKit {
    fun forAttrColor(context: Context, @AttrRes attrId: Int): Int = context.forAttrColor(attrId)
    fun drawable(context: Context, resId: Int): Drawable = context.drawable(resId)
    fun strRes(context: Context, resId: Int): String = context.strRes(resId)
}
