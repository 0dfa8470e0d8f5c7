/*
 * Returns the layout resource id that the loading-layout library inflates for the
 * no-data-with-evaluation state.
 */
package com.mellabex.health.loadsir

import com.zenlenix.loadinglayout.Callback
import com.mellabex.health.R

/**
 * 空布局和评测并存
 */
class NoDataAndEvaluationCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.view_loadsir_no_data_and_evaluation
    }
}
