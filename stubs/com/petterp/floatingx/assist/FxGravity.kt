// Stand-in for FloatingX's com.petterp.floatingx.assist.FxGravity (library not served): where the
// floating view sits in the activity, as an android.view.Gravity value.
package com.petterp.floatingx.assist

import android.view.Gravity

enum class FxGravity(val gravity: Int) {
    /**
     * The library offers more positions than this one.
     */
    RIGHT_OR_CENTER(Gravity.END or Gravity.CENTER_VERTICAL)
}
