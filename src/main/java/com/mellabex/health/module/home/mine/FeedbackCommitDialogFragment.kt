/*
 * Shows a non-cancelable confirmation dialog through show, which applies the frameless style,
 * stores the callback and shows the dialog without a tag. Tapping confirm runs the callback, then
 * dismisses.
 */
package com.mellabex.health.module.home.mine

import android.view.View
import androidx.fragment.app.FragmentManager
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment

class FeedbackCommitDialogFragment: CommonDialogFragment() {
    private var onDismiss: (()->Unit)? = null
    companion object {
        fun show(fragmentManager: FragmentManager, onDismiss: ()->Unit) {
            FeedbackCommitDialogFragment().apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                // The callback lives only in this instance field, so a dialog rebuilt by the
                // framework has none, and confirm then only dismisses.
                this.onDismiss = onDismiss
            }.show(fragmentManager, null)
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_dialog_feed_back_commit

    override fun onStart() {
        super.onStart()
        // Back presses and outside taps cannot close the dialog, which leaves confirm as the way
        // to close it.
        isCancelable = false
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            onDismiss?.invoke()
            dismiss()
        }
    }
}
