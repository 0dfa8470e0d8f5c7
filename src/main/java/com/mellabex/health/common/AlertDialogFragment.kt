/*
 * Shows a message dialog with up to two buttons whose labels come from string resources, where a
 * zero resource id hides that button. The message comes from a string set through setMessage when
 * one was given, else from the message resource. Each button runs its block and then dismisses the
 * dialog.
 */
package com.mellabex.health.common

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.UIKit.gone
import com.zenlenix.jkit.UIKit.visible
import com.mellabex.health.R

class AlertDialogFragment(
    private val messageRes: Int,
    private val yesRes: Int,
    private val noRes: Int,
    private val confirmBlock: () -> Unit = {},
    private val cancelBlock: () -> Unit = {},
) : CommonDialogFragment() {
    // Read only in initialize, so a message set after that step has run is not shown.
    private var messageString: String? = null
    private var titleString: String? = null

    // The fragment manager recreates a shown dialog through this constructor after a rotation or a
    // process restore. Its content and blocks are not kept, so the restored copy closes at once.
    constructor() : this(0, 0, 0)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A non-null saved state marks a copy rebuilt by the system, which is closed here instead
        // of being set up.
        if (savedInstanceState == null) super.onViewCreated(view, savedInstanceState) else dismiss()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.also {
            // The width is 83% of the stored screen width and the current height is kept, so a
            // width of 1080 gives 896 px.
            it.setLayout((GlobalVar.obtain().screenWith * 0.83).toInt(), it.attributes.height)
        }
    }


    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_alert
    }

    override fun initialize() {
        // An empty string counts as unset here, so the resource message is used.
        if (messageString.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.message).setText(messageRes)
        } else {
            requireView().findViewById<TextView>(R.id.message).text = messageString
        }

        // Zero means no label was given, so the button is removed from the layout rather than
        // shown blank.
        if (noRes == 0) {
            requireView().findViewById<View>(R.id.cancel).gone()
        } else {
            requireView().findViewById<View>(R.id.cancel).visible()
            requireView().findViewById<MaterialButton>(R.id.cancel).setText(noRes)
        }

        if (yesRes == 0) {
            requireView().findViewById<View>(R.id.confirm).gone()
        } else {
            requireView().findViewById<View>(R.id.confirm).visible()
            requireView().findViewById<MaterialButton>(R.id.confirm).setText(yesRes)
        }
    }

    override fun bindEvent() {
        // The block runs before dismiss, so it still sees the dialog attached.
        requireView().findViewById<MaterialButton>(R.id.confirm).setOnClickListener {
            confirmBlock.invoke()
            dismiss()
        }
        requireView().findViewById<MaterialButton>(R.id.cancel).setOnClickListener {
            cancelBlock.invoke()
            dismiss()
        }
    }

    fun setTitle(title: String) {
        titleString = title
    }

    fun setMessage(message: String) {
        messageString = message
    }
}
