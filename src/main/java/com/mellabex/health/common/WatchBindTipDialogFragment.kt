/*
 * Shows a tip dialog about binding a watch, with close, buy and bind buttons. show() creates the
 * fragment, stores the caller's two callbacks and displays it. bindEvent() then wires the buttons
 * so that buy or bind runs its stored callback before dismissing. The callbacks are set only by
 * show(), so an instance made another way leaves them null.
 */
package com.mellabex.health.common

import android.view.View
import androidx.fragment.app.FragmentManager
import com.mellabex.health.R

class WatchBindTipDialogFragment : CommonDialogFragment() {

    private var toBuyAction:(() -> Unit)? = null
    private var toBindAction:(() -> Unit)? = null


    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_watch_bind_tip;
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<View>(R.id.toBuy).setOnClickListener {
            // If the callback is null, only the dismiss runs.
            toBuyAction?.invoke()
            dismiss()
        }
        requireView().findViewById<View>(R.id.toBind).setOnClickListener {
            toBindAction?.invoke()
            dismiss()
        }
    }

    companion object{
        fun show(fragmentManager : FragmentManager,toBuy :(() -> Unit),toBind :(() -> Unit)){
            val inputDialogFragment = WatchBindTipDialogFragment::class.java.newInstance()
            inputDialogFragment.apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                this.toBuyAction = toBuy
                this.toBindAction = toBind

            }.show(fragmentManager,null)
        }
    }
}
