package com.mellabex.health.common

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.tools.EmojiFilter

class InputDialogFragment(
    private val messageRes: Int,
    private val hintRes: Int,
    private val defContent: String? = "",
    private val yesRes: Int = R.string.confirm,
    private val noRes: Int = R.string.cancel,
    private val maxLength: Int = 30,
    private val inputType: Int = InputType.TYPE_CLASS_TEXT,
    private val digits: String? = null
) : CommonDialogFragment() {

    // The fragment manager recreates a shown dialog through this constructor after a rotation or a
    // process restore. Its content and blocks are not kept, so the restored copy closes at once.
    constructor() : this(0, 0)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) super.onViewCreated(view, savedInstanceState) else dismiss()
    }

    var confirmBlock: (Editable) -> Unit = {}
    var cancelBlock: () -> Unit = {}

    override fun initialize() {
        // Back presses and outside touches do not close this dialog; only the confirm and cancel
        // buttons dismiss it.
        isCancelable = false
        requireView().findViewById<TextView>(R.id.title).setText(messageRes)
        requireView().findViewById<EditText>(R.id.inputContent).setHint(hintRes)
        requireView().findViewById<TextView>(R.id.cancel).setText(noRes)
        requireView().findViewById<TextView>(R.id.confirm).setText(yesRes)
        // Filters go in before setText below, so a defContent longer than maxLength (default 30)
        // is cut to that length.
        requireView().findViewById<EditText>(R.id.inputContent).filters = arrayOf(
            InputFilter.LengthFilter(maxLength),
            EmojiFilter()
        )
        requireView().findViewById<EditText>(R.id.inputContent).inputType = inputType
        requireView().findViewById<EditText>(R.id.inputContent).setText(defContent)
        // Focus and the soft keyboard are requested 300 ms after setup rather than inline.
        // The field is held here: the dialog may be gone (and its view with it) when this runs.
        val inputContent = requireView().findViewById<EditText>(R.id.inputContent)
        inputContent.postDelayed({
            inputContent.requestFocus()
            supportActivity?.let {
                UIKit.showKeyboard(it, inputContent)
            }
        }, 300)
        // Set after inputType so that, for a non-empty digits string, only those characters can be
        // typed.
        if (!digits.isNullOrEmpty()) {
            digits?.let { digitsStr ->
                requireView().findViewById<EditText>(R.id.inputContent).keyListener = DigitsKeyListener.getInstance(digitsStr)
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<TextView>(R.id.confirm).setOnClickListener {
            supportActivity?.let {
                UIKit.hideKeyboard(it, requireView().findViewById(R.id.inputContent))
            }
            // The field's live Editable is handed over before dismiss().
            confirmBlock(requireView().findViewById<EditText>(R.id.inputContent).text)
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            supportActivity?.let {
                UIKit.hideKeyboard(it, requireView().findViewById(R.id.inputContent))
            }
            cancelBlock()
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_input
    }

}
