// Stand-in for FloatingX's com.petterp.floatingx.listener.IFxViewLifecycle (library not served): told
// once when the installed floating view is first shown.
package com.petterp.floatingx.listener

import android.view.View

interface IFxViewLifecycle {
    fun initView(view: View)
}
