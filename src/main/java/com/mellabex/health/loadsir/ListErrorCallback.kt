/*
 * Returns the layout resource id that the loading-layout library inflates for the list error
 * state.
 */
package com.mellabex.health.loadsir

import com.zenlenix.loadinglayout.Callback
import com.mellabex.health.R

/**
 * 错误布局
 */
class ListErrorCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.view_loadsir_list_error
    }
}
