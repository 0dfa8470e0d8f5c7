// Stand-in for XPopup's com.lxj.xpopup.core.BasePopupView (library not served): a popup's content view,
// shown in a plain Dialog by show() and closed by dismiss().
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.widget.FrameLayout

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    private var dialog: Dialog? = null

    val isShow: Boolean get() = dialog?.isShowing == true

    open fun show(): BasePopupView {
        if (dialog == null) {
            dialog = Dialog(context).also {
                it.setContentView(this)
                it.setOnDismissListener { dialog = null }
            }
        }
        dialog!!.show()
        return this
    }

    open fun dismiss() {
        dialog?.dismiss()
    }
}
