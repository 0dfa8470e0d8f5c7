/*
 * Gives clickable text spans a fixed color with no underline or background highlight, and offers a
 * helper that attaches such a span, wired to a callback, over a character range of an existing
 * Spannable.
 */
package com.mellabex.health.view

import android.graphics.Color
import android.text.Spannable
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt

abstract class AppClickableSpan(
    @ColorInt private val textColor: Int
) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        // The base call applies the default link styling first, so the three assignments below
        // override it.
        super.updateDrawState(ds)
        //设置背景颜色
        ds.bgColor = Color.TRANSPARENT
        //设置文字颜色
        ds.color = textColor
        //设置下划线
        ds.isUnderlineText = false
    }

    companion object {
        fun setSpan(
            spannable: Spannable, @ColorInt textColor: Int, start: Int, end: Int, click: () -> Unit
        ): Spannable {
            spannable.setSpan(
                object : AppClickableSpan(textColor) {
                    override fun onClick(widget: View) {
                        click()
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }
    }
}
