/*
 * Dialog offering two ways to bind a manager; each choice runs an optional callback that the
 * caller supplies, then dismisses the dialog.
 */
package com.mellabex.health.module.home.mine

import android.view.View
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment

/**
 * 选择绑定管家的方式对话框
 */
class ChooseBindingMgrTypeDialog : CommonDialogFragment() {

    /**
     * Set before the user taps; when null, tapping the option only closes the dialog.
     */
    var scanBlock: (() -> Unit)? = null

    var defMgrBlock: (() -> Unit)? = null

    override fun bindEvent() {
        view?.findViewById<View>(R.id.closeDialog)!!.setOnClickListener {
            dismiss()
        }
        // The callback runs before dismiss, so it is invoked while the fragment is still attached.
        view?.findViewById<View>(R.id.scanToBindLayout)!!.setOnClickListener {
            scanBlock?.invoke()
            dismiss()
        }
        view?.findViewById<View>(R.id.bindDefMgrLayout)!!.setOnClickListener {
            defMgrBlock?.invoke()
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_bind_doctor
    }

}
