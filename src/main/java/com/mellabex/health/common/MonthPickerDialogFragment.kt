/*
 * show creates the fragment, stores the dates and the callback in its fields and then shows it.
 * Later, initialize builds the wheel picker from those fields inside the layout's pickerContainer.
 * The picker's own dialog mode is off, so it draws into this dialog's view, and the cancel and
 * confirm buttons here drive it.
 */
package com.mellabex.health.common

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.tools.forColor
import java.util.Calendar
import java.util.Date

/**
 * Year and month wheels between min and max; confirm hands the picked month on as a Date.
 */
class MonthPickerDialogFragment : CommonDialogFragment() {

    private var onSelectedMonth: ((Date) -> Unit)? = null
    private var defaultDate: Calendar = Calendar.getInstance()
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null

    /**
     * The window exists by onStart. Its width is set to the full screen width while its height is
     * kept, and bottom gravity pins it to the bottom of the screen.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setLayout(GlobalVar.obtain().screenWith, window.attributes.height)
            window.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_picker

    override fun initialize() {
        requireView().findViewById<TextView>(R.id.pickDateTimeTitle).setText(R.string.choose_month)
        // setType shows only the year and month wheels. The range is applied only when minDate is
        // set, with maxDate defaulting to now. The callback passes the wheel's date on and fires
        // only when returnData is called on confirm.
        val picker = TimePickerBuilder(context) { date, _ -> onSelectedMonth?.invoke(date) }
            .setLayoutRes(R.layout.view_picker_view) {}
            .setType(booleanArrayOf(true, true, false, false, false, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .isCenterLabel(false)
            .setDecorView(requireView().findViewById<ViewGroup>(R.id.pickerContainer))
            .isDialog(false)
            .setDividerColor(ResKit.forAttrColor(supportActivity!!, R.attr.divider_1))
            .setOutSideColor(ResKit.forAttrColor(supportActivity!!, R.attr.windowBg_1))
            .setTextColorOut(forColor(R.color.gray))
            .setTextColorCenter(forColor(R.color.theme))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER)
            .apply { minDate?.let { min -> setRangDate(min, maxDate ?: Calendar.getInstance()) } }
            .setDate(defaultDate)
            .build()
        // false shows the picker without its animation.
        picker.show(false)
        // The back key does not close the picker itself.
        picker.setKeyBackCancelable(false)
        requireView().findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            // returnData reads the wheels and invokes the callback before the dialog closes.
            picker.returnData()
            dismiss()
        }
    }

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            defaultDate: Calendar,
            minDate: Calendar,
            maxDate: Calendar,
            onSelectedBlock: (Date) -> Unit
        ) {
            MonthPickerDialogFragment().let {
                // The style must be set before show, because it is applied when the dialog is
                // created.
                it.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                it.defaultDate = defaultDate
                it.minDate = minDate
                it.maxDate = maxDate
                it.onSelectedMonth = onSelectedBlock
                it.show(fragmentManager, null)
            }
        }
    }
}
