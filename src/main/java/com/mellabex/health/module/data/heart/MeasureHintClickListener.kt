/*
 * Any click on a view with this listener only raises the please_start_measure_with_watch error
 * toast.
 */
package com.mellabex.health.module.data.heart

import android.view.View
import com.mellabex.health.R
import com.mellabex.health.tools.showErrorToast

/**
 * 提示用户用手表开始测量的 OnClickListener 对象
 */
class MeasureHintClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        showErrorToast(R.string.please_start_measure_with_watch)
    }
}
