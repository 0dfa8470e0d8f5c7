/*
 * Returns the layout resource id that the loading-layout library inflates for the list loading
 * state.
 */
package com.mellabex.health.loadsir

import com.zenlenix.loadinglayout.Callback
import com.mellabex.health.R

class ListLoadingCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.view_loadsir_list_loading
    }
}
