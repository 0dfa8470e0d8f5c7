/*
 * Edits one alarm in a watch's alarm list, or adds a new one, and sends the whole list back
 * through JiAiFSeriesNetworkService. On load, doExtra parses the alarm string from the host
 * activity's settings into alarmClockList. It then presets the hour and minute wheels, the type
 * label and the weekday boxes from the entry at index, if there is one. Saving removes the edited
 * entry and appends the new one, and deleting only removes it. Both send the full list with its
 * size and pop the fragment once the call succeeds.
 */
package com.mellabex.health.module.device.l18mf5

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.zenlenix.jkit.ResKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.entity.JiAiAlarmClock
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import java.util.ArrayList

class JiAiFSeriesAlarmClockDetailFragment : CommonFragment() {
    private val aty by lazy {
        supportActivity as UserWatchInfoActivity
    }

    private val typeList = arrayListOf(
        R.string.remind_take_medicine,
        R.string.drink_remind,
        R.string.sedentary_remind
    )

    /**
     * A value of -1 means a new alarm is being created; a value of 0 or more selects the entry in
     * alarmClockList to edit.
     */
    private val index by lazy {
        arguments?.getInt("arg1") ?: -1
    }

    private var alarmClockList: List<JiAiAlarmClock> = ArrayList()
    /**
     * Type ids are 1-based and match the typeList position plus one; the default of 1 is the
     * medicine reminder.
     */
    private var typeId = 1

    override fun setViewLayout() = R.layout.fragment_jiai_series_alarm_clock_detail

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        if (index >= 0) {
            // The delete button is shown only when an existing entry is being edited.
            setAppBarOptionButton(R.drawable.ic_delete)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<View>(R.id.appBarRightButton).setOnClickListener {
            newAlertDialog(R.string.sure_to_del_this_alarm, {
                // The list is copied so alarmClockList itself stays unchanged if the request
                // fails.
                val newList = ArrayList<JiAiAlarmClock>(alarmClockList)
                if (index >= 0) {
                    newList.removeAt(index)
                } else {
                    return@newAlertDialog
                }
                execute(rxLifeScope, {
                    JiAiFSeriesNetworkService.setAlarmClock(1, newList.size, newList)
                    pop()
                }, null, onStart = {
                    showProgressDialog(R.string.operating)
                }, onFinally = {
                    dismissProgressDialog()
                })
            })
        }

        requireView().findViewById<View>(R.id.typeLayout).setOnClickListener {
            val dialog = ListDialogFragment(typeList, { which ->
                requireView().findViewById<TextView>(R.id.alarmClockType).setText(typeList[which])
                // which is zero-based, so picking the second item gives typeId 2, which matches
                // the when branches in initWheelView.
                typeId = which + 1
            }) { which -> forString(which) }
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, this::class.java.simpleName)
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val hour = requireView().findViewById<WheelView>(R.id.hourPicker).currentItem
            val minute = requireView().findViewById<WheelView>(R.id.minutePicker).currentItem
            // The week string collects one digit per checked day; for example, checking children 0
            // and 2 gives "72".
            val week = StringBuilder()
            val checkBoxLayout = requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
            for (i in 0 until checkBoxLayout.childCount) {
                val checkBox = checkBoxLayout.getChildAt(i) as CheckBox
                if (checkBox.isChecked) {
                    // The first check box is Sunday, which is encoded as 7
                    week.append(if (i == 0) 7 else i)
                }
            }

            if (week.isEmpty()) {
                showCenterToast(R.string.plz_set_repeat_mode)
                return@setOnClickListener
            }

            // Zero padding keeps the time at four characters, so 7:05 becomes "0705", which
            // initWheelView later splits at position 2.
            val hourText = if (hour > 9) hour.toString() else "0$hour"
            val minuteText = if (minute > 9) minute.toString() else "0$minute"
            val weekString = week.toString()
            val newAlarmClock = JiAiAlarmClock("$hourText$minuteText", weekString, 1, typeId)
            val newList = ArrayList<JiAiAlarmClock>()
            newList.addAll(alarmClockList)
            // When editing, the old entry is removed and the edited alarm is added at the end of
            // the list instead of keeping its position.
            if (index >= 0) {
                newList.removeAt(index)
            }
            newList.add(newAlarmClock)
            execute(rxLifeScope, {
                JiAiFSeriesNetworkService.setAlarmClock(1, newList.size, newList)
                showCenterToast(R.string.save_successful)
                pop()
            }, null, onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        val data = aty.l18Setting?.remind2
        // The list is parsed only when the string is non-empty and its third character is not '0';
        // otherwise alarmClockList stays empty and the wheels get default values.
        if (!data.isNullOrEmpty() && data[2] != '0') {
            alarmClockList = JiAiFSeriesNetworkService.getTotalAlarmClockByString(data).alarmClockList
            initWheelView(if (index >= 0) alarmClockList[index] else null)
            return
        }
        initWheelView()
    }

    private fun initWheelView(alarmClock: JiAiAlarmClock? = null) {
        requireView().findViewById<WheelView>(R.id.hourPicker).apply {
            setTextSize(20f)
            setTextColorCenter(ResKit.forAttrColor(supportActivity, R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            adapter = ArrayWheelAdapter((0..23).toMutableList())
            // The wheel items run from 0 to 23, so the item position equals the hour;
            // "0705".substring(0, 2) gives 7, and with no alarm the wheel starts at 12.
            currentItem = alarmClock?.time?.substring(0, 2)?.toInt() ?: 12
            requestLayout()
        }

        requireView().findViewById<WheelView>(R.id.minutePicker).apply {
            setTextSize(20f)
            setTextColorCenter(ResKit.forAttrColor(supportActivity, R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            adapter = ArrayWheelAdapter((0..59).toMutableList())
            // The rest of the time string is the minute; "0705".substring(2) gives 5, and with no
            // alarm the wheel starts at 30.
            currentItem = alarmClock?.time?.substring(2)?.toInt() ?: 30
            requestLayout()
        }

        // A new alarm keeps typeId 1, the type label from the layout, and all weekday boxes
        // unchecked.
        if (alarmClock == null) return

        typeId = alarmClock.typeId
        requireView().findViewById<TextView>(R.id.alarmClockType).text = when (alarmClock.typeId) {
            1 -> forString(R.string.remind_take_medicine)
            2 -> forString(R.string.drink_remind)
            3 -> forString(R.string.sedentary_remind)
            else -> ""
        }

        // Each week digit is mapped back to a check box: 7 maps to child 0 (Sunday) and 1 to 6
        // keep their position, so "72" checks children 0 and 2.
        alarmClock.week.forEach { ch ->
            val index = ch.toString().toInt()
            val position = if (index == 7) 0 else index
            (requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).children.elementAt(position) as CheckBox).isChecked = true
        }
    }

}
