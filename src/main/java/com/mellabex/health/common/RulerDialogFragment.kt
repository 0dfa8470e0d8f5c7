/*
 * Shows a full-width ruler picker at the bottom of the screen and reports the chosen number to a
 * callback. The companion's show() creates the fragment, copies every parameter into the public
 * fields below and then shows it. Once the view exists, initialize() reads those fields once and
 * passes them to rulerView, so they must be set before the dialog is shown. The value label
 * follows the ruler as it moves. Confirm reads the ruler's current value, passes it to the
 * callback and closes the dialog.
 */
package com.mellabex.health.common

import android.view.Gravity
import androidx.fragment.app.FragmentManager
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.dialog_fragment_ruler.*

class RulerDialogFragment : CommonDialogFragment() {

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            title: String,
            unitString: String,
            minValue: Float,
            maxValue: Float,
            defValue: Float,
            unit: Float = 1f,
            preCount: Int = 10,
            isDiscardDecimal: Boolean = false,
            onSelectedBlock: ((Float) -> Unit)? = null
        ) {
            // Reflective newInstance needs the public no-argument constructor that a Fragment must
            // have anyway.
            val dialog = RulerDialogFragment::class.java.newInstance()
            dialog.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.title = title
            dialog.unitString = unitString
            dialog.minValue = minValue
            dialog.maxValue = maxValue
            dialog.defValue = defValue
            dialog.unit = unit
            dialog.preCount = preCount
            dialog.isDiscardDecimal = isDiscardDecimal
            dialog.onSelectedBlock = onSelectedBlock
            dialog.show(fragmentManager, null)
        }

        /**
         * Preset for a measuring interval in minutes: 10 to 480 in steps of 10, shown as whole
         * numbers, with the caller's default as the starting value.
         */
        fun showMeasureInterval(
            fragmentManager: FragmentManager,
            defValue: Float,
            onSelectedBlock: ((Float) -> Unit)? = null
        ) {
            RulerDialogFragment.show(
                fragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                minValue = 10f,
                maxValue = 480f,
                defValue = defValue,
                unit = 10f,
                preCount = 6,
                isDiscardDecimal = true
            ) {
                // Wraps the optional callback so that a null one makes confirm only close the
                // dialog.
                onSelectedBlock?.invoke(it)
            }
        }
    }

    // Filled in by show() before the view is built. These are plain properties, not fragment
    // arguments.
    var title: String? = null
    var unitString: String? = null
    var minValue = 0f
    var maxValue = 0f
    var defValue = 0f
    var unit = 0f
    var preCount = 0
    var isDiscardDecimal = false
    var onSelectedBlock: ((Float) -> Unit)? = null

    override fun onStart() {
        super.onStart()
        // Full-width dialog anchored at the bottom of the screen
        dialog?.window?.apply {
            this.setLayout(
                GlobalVar.obtain().screenWith,
                attributes.height
            )
            this.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_ruler
    override fun initialize() {
        pickValueTitle.text = title
        selectUnit.text = unitString
        // The listener is registered before setValue, so any change notification that setValue
        // sends already updates the label.
        rulerView.setOnValueChangedListener {
            // toInt() truncates toward zero, so 25.7 is shown as "25" when decimals are discarded.
            selectValue.text = if (isDiscardDecimal) it.toInt().toString() else it.round()
        }
        rulerView.setValue(minValue, maxValue, defValue, unit, preCount)
    }


    override fun bindEvent() {
        cancel.setOnClickListener { dismiss() }
        confirm.setOnClickListener {
            // The value is read when confirm is clicked, so it is the ruler's position at that
            // moment.
            onSelectedBlock?.invoke(rulerView.currentValue)
            dismiss()
        }
    }
}
