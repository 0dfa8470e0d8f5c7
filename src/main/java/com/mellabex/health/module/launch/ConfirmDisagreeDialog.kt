/*
 * A dialog the user cannot cancel: "still disagree" closes it and quits the app, and "check
 * protocol" reports true through checkProtocolBlock before closing.
 */
package com.mellabex.health.module.launch

import com.zenlenix.jkit.AppKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment
import kotlinx.android.synthetic.main.dialog_fragment_confirm_disagree.*

class ConfirmDisagreeDialog : CommonDialogFragment() {
    // The host sets this before showing the dialog. If it is null, checkProtocol only dismisses.
    var checkProtocolBlock: ((Boolean) -> Unit)? = null  // 是否选中协议框


    override fun initialize() {
        // 弹框不可以取消
        setCancelable(false)
    }

    override fun bindEvent() {
        stillDisagree.setOnClickListener {
            dismiss()
            AppKit.obtain().quit()  // 仍不同意,APP退出
        }
        checkProtocol.setOnClickListener {
            checkProtocolBlock?.invoke(true)  // 同意协议提示
            dismiss()
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_confirm_disagree
}
