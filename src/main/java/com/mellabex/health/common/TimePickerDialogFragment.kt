/*
 * A bottom-anchored dialog holding an hour-and-minute wheel picker, built with the pickerview
 * library and drawn inside the dialog's own pickerContainer. The show function stores the
 * selection callback and an optional starting time. onStart stretches the window to screen width
 * and pins it to the bottom, and initialize builds the picker starting at defaultDate. Confirm
 * makes the picker report its current value, which reaches onSelectedDate, and then dismisses the
 * dialog.
 */
package com.mellabex.health.common

import android.view.Gravity

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.tools.forColor
import kotlinx.android.synthetic.main.dialog_fragment_picker.*

import java.util.Calendar
import java.util.Date

class TimePickerDialogFragment : CommonDialogFragment() {

    private var onSelectedDate:((Date)->Unit)? = null
    /**
     * Calendar.getInstance() holds the current time, so the picker opens at "now" unless show
     * passes another value.
     */
    private var defaultDate:Calendar = Calendar.getInstance()

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            val window = it
            // The width comes from GlobalVar's screen width, and the height keeps whatever the
            // window attributes already hold.
            window.setLayout(GlobalVar.obtain().getScreenWith(), window.attributes.height)
            window.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_picker
    }

    override fun initialize() {
        pickDateTimeTitle.setText(R.string.choose_time)
        // The first lambda receives the chosen Date and runs only when returnData is called. The
        // type flags follow the library's year, month, day, hour, minute and second order, so only
        // the hour and minute wheels are shown.
        val pickerView:TimePickerView = TimePickerBuilder(context)
            { date, _ ->
                onSelectedDate?.invoke(date)
            }
            .setLayoutRes(R.layout.view_picker_view){

            }
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setTitleSize(15)
            .setSubCalSize(15)
            .isCenterLabel(false)
            .setDecorView(pickerContainer)
            .isDialog(false)
            .setDividerColor(ResKit.forAttrColor(getSupportActivity()!!, R.attr.divider_1))
            .setOutSideColor(ResKit.forAttrColor(getSupportActivity()!!, R.attr.windowBg_1))
            .setTextColorOut(forColor(R.color.gray))
            .setTextColorCenter(forColor(R.color.theme))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER).let {
                // The date has to be set before build so the wheels open on defaultDate.
                it.setDate(defaultDate)
                return@let it.build()
            }
        // Because of isDialog(false) and setDecorView, the picker is shown inside pickerContainer
        // instead of in its own window.
        pickerView.show(false)
        // Swallow clicks on the picker container
        pickerView.dialogContainerLayout.setOnClickListener {
        }
        // The back key does not close the picker on its own.
        pickerView.setKeyBackCancelable(false)

        cancel.setOnClickListener {
            dismiss()
        }
        confirm.setOnClickListener {
            // returnData reads the wheels and fires the builder callback, so onSelectedDate runs
            // before the dialog is dismissed.
            pickerView.returnData()
            dismiss()
        }
    }

    companion object {

        fun show(fragmentManager: FragmentManager,defaultDate:Calendar? = null,onSelectedBlock: ((Date) -> Unit)? = null){
            val dialog = TimePickerDialogFragment::class.java.newInstance() as TimePickerDialogFragment
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.onSelectedDate = onSelectedBlock
            // A null argument keeps the current-time default.
            defaultDate?.let {
                dialog.defaultDate = it
            }
            dialog.show(fragmentManager, null)
        }

    }

}
