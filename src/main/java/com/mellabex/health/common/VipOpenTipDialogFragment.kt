/*
 * Confirmation dialog that can't be cancelled: confirm runs the optional onConfirm callback and
 * then dismisses, while cancel only dismisses. isCancelable is reapplied in every onStart.
 */
package com.mellabex.health.common

import android.view.View
import com.mellabex.health.R

class VipOpenTipDialogFragment : CommonDialogFragment() {

    var onConfirm: (() -> Unit)? = null

    override fun onStart() {
        super.onStart()
        isCancelable = false
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            onConfirm?.invoke()
            dismiss()
        }
    }

    override fun setViewLayout() = R.layout.dialog_fragment_vip_open_tip

}
