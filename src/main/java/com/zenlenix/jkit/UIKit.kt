/*
 * View helpers, each also offered as a top-level extension: null-tolerant visibility setters,
 * dp-to-pixel conversions, screen width, soft-keyboard control through InputMethodManager, and a
 * test for touches outside a focused EditText. The conversions differ: getDp uses the system
 * density without rounding, dp2px(View) returns an unrounded float, and Context.dp2px rounds to
 * the nearest int.
 */
package com.zenlenix.jkit

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

/**
 * View helpers: visibility, dp conversion, soft keyboard.
 */
object UIKit {

    fun gone(view: View?) {
        view?.visibility = View.GONE
    }

    fun visible(view: View?) {
        view?.visibility = View.VISIBLE
    }

    fun invisible(view: View?) {
        view?.visibility = View.INVISIBLE
    }

    /**
     * On the JVM these member extensions are gone(View) and visible(View), the same signatures as
     * the functions above, so they are renamed.
     */
    @JvmName("goneExt")
    fun View.gone() = gone(this)

    @JvmName("visibleExt")
    fun View.visible() = visible(this)

    /**
     * dp to px with the system display density.
     */
    fun getDp(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    fun dp2px(context: Context, dp: Int): Int = context.dp2px(dp)

    fun dp2px(view: View, dp: Int): Float = dp * view.resources.displayMetrics.density

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun showKeyboard(context: Context, view: View) {
        // Focus comes first, since the input method shows for the focused view.
        view.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideKeyboard(activity: Activity) {
        // Falls back to the decor view when nothing has focus, because hiding only needs a window
        // token and the decor view has the same window.
        hideKeyboard(activity, activity.currentFocus ?: activity.window.decorView)
    }

    /**
     * True when the focused view is an input field and the touch lands outside it, so the keyboard
     * may go.
     */
    fun isTouchOutsideFocusedInput(focusedView: View?, event: MotionEvent): Boolean {
        if (focusedView !is EditText) return false
        val rect = Rect()
        // Screen coordinates of the field's visible part, matching rawX and rawY, which are
        // screen-based too.
        focusedView.getGlobalVisibleRect(rect)
        // For a field spanning 0..500 by 100..200, a touch at (250, 150) is inside and gives
        // false, and (250, 300) gives true; right and bottom edges count as outside.
        return !rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Sets only the left drawable and clears the other three sides.
     */
    fun setCompoundDrawable(textView: TextView, left: Int?) = textView.setCompoundDrawable(left)
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Adds 0.5 before truncating, so the value rounds to the nearest pixel: 10 dp at density 2.75 is
 * 27.5 + 0.5, which becomes 28.
 */
fun Context.dp2px(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

/**
 * Sets the four compound drawables from resource ids at their own size; null leaves that side
 * empty.
 */
fun TextView.setCompoundDrawable(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) =
    setCompoundDrawablesWithIntrinsicBounds(left ?: 0, top ?: 0, right ?: 0, bottom ?: 0)
