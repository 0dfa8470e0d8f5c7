/*
 * Returns the layout resource id that the loading-layout library inflates for the empty-list
 * state.
 */
package com.mellabex.health.loadsir

import com.zenlenix.loadinglayout.Callback
import com.mellabex.health.R

/**
 * 空布局
 */
class ListEmptyCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.view_loadsir_list_empty
    }
}
