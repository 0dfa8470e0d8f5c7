/*
 * Shows a dialog pinned to the bottom of the screen with an embedded wheel date picker, and hands
 * the chosen date to a caller's callback. The companion show creates the fragment, copies the
 * title, range, start date and callback into its fields, and shows it. initialize then reads those
 * fields to build the picker inside pickerContainer. A date is reported only when confirm calls
 * returnData, which fires the builder's callback and so onSelectedDate; cancel just dismisses.
 */
package com.mellabex.health.common

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.tools.forColor
import java.util.Calendar
import java.util.Date

class DatePickerDialogFragment : CommonDialogFragment() {

    private var onSelectedDate: ((Date) -> Unit)? = null
    /**
     * Holds the moment the fragment was created; show replaces it only when it is given a non-null
     * defaultDate.
     */
    private var defaultDate = Calendar.getInstance()
    private var title: String? = null
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setLayout(GlobalVar.obtain().screenWith, window.attributes.height)
            window.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_picker

    override fun initialize() {
        val title = this.title
        // A null title falls back to the choose_date string resource.
        if (title == null) {
            view!!.findViewById<TextView>(R.id.pickDateTimeTitle).setText(R.string.choose_date)
        } else {
            view!!.findViewById<TextView>(R.id.pickDateTimeTitle).text = title
        }
        // This callback fires when returnData is called, which here happens only in the confirm
        // handler below.
        val picker: TimePickerView = TimePickerBuilder(context) { date, _ ->
            onSelectedDate?.invoke(date)
        }
            .setLayoutRes(R.layout.view_picker_view) {
                // The custom layout needs no extra setup
            }
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setTitleSize(15)
            .setSubCalSize(15)
            .isCenterLabel(false)
            .setDecorView(view?.findViewById<ViewGroup>(R.id.pickerContainer))
            .isDialog(false)
            .setDividerColor(ResKit.forAttrColor(supportActivity!!, R.attr.divider_1))
            .setOutSideColor(ResKit.forAttrColor(supportActivity!!, R.attr.windowBg_1))
            .setTextColorOut(forColor(R.color.gray))
            .setTextColorCenter(forColor(R.color.theme))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER)
            .apply {
                // A range is set only when minDate is given, and with maxDate null it ends at the
                // current time; for example, minDate one year back allows dates from then up to
                // now. A maxDate without a minDate is ignored.
                minDate?.let { minDate ->
                    maxDate?.let { maxDate -> setRangDate(minDate, maxDate) } ?: setRangDate(minDate, Calendar.getInstance())
                }
            }
            .setDate(defaultDate)
            .build()
        // Because isDialog is false, the picker shows inside the decor view set above, here
        // without animation.
        picker.show(false)
        picker.dialogContainerLayout.also {
            // Swallow clicks on the picker container
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                }
            })
        }
        // The back key does not cancel the embedded picker view.
        picker.setKeyBackCancelable(false)
        view!!.findViewById<View>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        view!!.findViewById<View>(R.id.confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // returnData runs before dismiss so the date currently on the wheels reaches
                // onSelectedDate before the dialog closes.
                picker.returnData()
                dismiss()
            }
        })
    }
    companion object {
        fun show(
            fragmentManager: FragmentManager,
            defaultDate: Calendar? = null,
            minDate: Calendar? = null,
            maxDate: Calendar? = null,
            title: String? = null,
            onSelectedBlock: ((Date) -> Unit)? = null
        ) {
            // The fields are set on the new instance before show, so initialize builds the picker
            // from them.
            DatePickerDialogFragment::class.java.newInstance().let {
                it.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                it.title = title
                it.onSelectedDate = onSelectedBlock
                it.minDate = minDate
                it.maxDate = maxDate
                if (defaultDate != null) {
                    it.defaultDate = defaultDate
                }
                it.show(fragmentManager, null)
            }
        }
    }

}
