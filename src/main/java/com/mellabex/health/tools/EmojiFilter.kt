/*
 * Rejects any typed or pasted text that contains an emoji-like character.
 */
package com.mellabex.health.tools

import android.text.InputFilter
import android.text.Spanned

/**
 * A [InputFilter] to avoid the emoji text input
 *
 */
class EmojiFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        if (start < end) {
            var i = start
            do {
                // A surrogate half, which every supplementary character such as most emoji uses,
                // or an OTHER_SYMBOL character drops the whole insertion by returning "".
                when (Character.getType(source[i])) {
                    Character.SURROGATE.toInt(),
                    Character.OTHER_SYMBOL.toInt() -> return ""
                }
                i++
            } while (i < end)
        }
        // Null tells the framework to accept the input unchanged.
        return null
    }
}
