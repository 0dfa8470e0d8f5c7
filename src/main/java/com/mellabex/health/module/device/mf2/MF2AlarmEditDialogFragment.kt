/*
 * A dialog that creates or edits an alarm, using hour and minute wheels, once/everyday radio
 * buttons and a row of weekday checkboxes. The time is stored as minutes since midnight. The
 * repeat value is a string of the digits 1–7, where digit n means the n-th checkbox. The click
 * listeners keep the two radios and the checkboxes exclusive of each other by clearing the other
 * controls. Save writes into the existing alarm or a new `IW36Alarm` and reports `(alarm, false)`.
 * Delete reports `(alarm, true)`.
 */
package com.mellabex.health.module.device.mf2

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment
import com.mellabex.health.entity.IW36Alarm
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.showErrorToast

class MF2AlarmEditDialogFragment : CommonDialogFragment() {

    var alarm: IW36Alarm? = null

    /**
     * The alarm argument is null only for a delete with no alarm, but the delete button is hidden
     * in that case.
     */
    var onAlarmChange: ((IW36Alarm?, isDelete: Boolean) -> Unit)? = null

    override fun setViewLayout(): Int {
        return R.layout.dialog_iw36_series_alarm_edit
    }

    override fun initialize() {
        initWheelView()
        // Checkbox p is ticked when `repeatValue` contains the digit p+1. An everyday alarm
        // ("1234567") therefore reopens with every box ticked rather than with the everyday radio
        // selected, because neither radio is set here.
        requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).apply {
            if (this.childCount > 0) {
                for (p in 0 until this.childCount) {
                    (this.getChildAt(p) as CheckBox).isChecked =
                        alarm?.repeatValue?.contains((p + 1).toString()) == true
                }
            }
        }
        requireView().findViewById<View>(R.id.delete).visibility =
            if (alarm != null) View.VISIBLE else View.GONE
    }

    override fun bindEvent() {
        // Choosing once clears everyday and every day box, so the repeat value will be empty.
        requireView().findViewById<View>(R.id.once).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).apply {
                for (p in 0 until this.childCount) {
                    (this.getChildAt(p) as CheckBox).isChecked = false
                }
            }
        }
        // Choosing everyday clears once and all boxes, so save appends "1234567" with no duplicate
        // digits from the boxes.
        requireView().findViewById<View>(R.id.everyday).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.once).isChecked = false
            requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).apply {
                for (p in 0 until this.childCount) {
                    (this.getChildAt(p) as CheckBox).isChecked = false
                }
            }
        }
        // Ticking or unticking any day box clears both radios, switching to a custom day set.
        requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).apply {
            for (p in 0 until this.childCount) {
                this.getChildAt(p).setOnClickListener {
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
                }
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // repeatValue is built from the checked day boxes, or holds every day for everyday.
            // Once leaves it empty. With no day box and neither radio checked, a toast is shown and
            // nothing is saved.
            val sb = StringBuilder()
            if (requireView().findViewById<RadioButton>(R.id.everyday).isChecked) sb.append("1234567")
            requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).apply {
                for (p in 0 until this.childCount) {
                    if ((this.getChildAt(p) as CheckBox).isChecked) {
                        // For example, with the boxes at positions 1 and 3 ticked, the digits
                        // appended are "2" then "4", giving "24".
                        sb.append((p + 1).toString())
                    }
                }
            }
            if (sb.isEmpty() && !requireView().findViewById<RadioButton>(R.id.once).isChecked) {
                showErrorToast(R.string.plz_set_repeat_mode)
                return@setOnClickListener
            }
            (alarm ?: IW36Alarm()).let {
                val hour = requireView().findViewById<WheelView>(R.id.hourPicker).currentItem
                val minute = requireView().findViewById<WheelView>(R.id.minutePicker).currentItem
                // The wheel adapters hold 0..23 and 0..59, so the item index equals the value. For
                // example, 7 and 30 give 450.
                it.time = hour * 60 + minute
                it.enable = 1
                it.repeatValue = sb.toString()
                onAlarmChange?.invoke(it, false)
                dismiss()
            }
        }
        requireView().findViewById<View>(R.id.delete).setOnClickListener {
            // Deleting hands back the original alarm unchanged, without reading the wheels or
            // boxes.
            onAlarmChange?.invoke(alarm, true)
            dismiss()
        }
    }

    private fun initWheelView() {
        // A stored 450 splits into hour 7 and minute 30. A new alarm starts at 12:12.
        val hour = alarm?.let {
            it.time / 60
        } ?: 12
        val minute = alarm?.let {
            it.time % 60
        } ?: 12
        requireView().findViewById<WheelView>(R.id.hourPicker).apply {
            setTextSize(20F)
            setTextColorCenter(forColor(R.color.theme))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            // Cyclic wheels wrap around, so 23 scrolls on to 0 and 59 to 0.
            setCyclic(true)
            setAdapter(
                ArrayWheelAdapter((0..23).toMutableList())
            )
            currentItem = hour
            requestLayout()
        }
        requireView().findViewById<WheelView>(R.id.minutePicker).apply {
            setTextSize(20F)
            setTextColorCenter(forColor(R.color.theme))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            setAdapter(
                ArrayWheelAdapter((0..59).toMutableList())
            )
            currentItem = minute
            requestLayout()
        }
    }
}
