/*
 * Lets the user turn atrial fibrillation measurement on or off and choose its interval in minutes,
 * then saves it through JiAiFSeriesNetworkService. The starting state comes from the hosting
 * activity's l18Setting, where an interval of 0 means off. The ruler dialog writes into the
 * intervalTime label, and saving reads the value back from that label. While the request runs a
 * progress dialog is shown, and on success the fragment pops itself.
 */
package com.mellabex.health.module.device.l18mf5

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.switchmaterial.SwitchMaterial
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.RulerDialogFragment
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getInt
import com.mellabex.health.tools.showSuccessToast

class JiAiFSeriesAtrialFibrillationSettingFragment : CommonFragment() {
    /**
     * The cast throws on first use if the fragment is hosted by any other activity.
     */
    private val aty by lazy {
        supportActivity as UserWatchInfoActivity
    }
    /**
     * A non-null userId marks the save as being for a family member.
     */
    private val familyUserId by lazy {
        aty.userId
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_jiai_atrial_fibrillation_setting
    }

    /**
     * The starting value of 10 is always overwritten in initialize.
     */
    private var interval = 10

    override fun initialize() {
        setAppBarTitle(R.string.atrial_fibrillation_measure_setting)
        // A missing setting or rristart turns into 0, which shows the feature as off.
        interval = aty.l18Setting?.rristart ?: 0
        val enable = interval != 0
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
            enable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled =
            enable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha =
            if (enable) 1f else 0.5f
        // When the feature is off, 30 is shown as the suggested interval, but interval itself
        // stays 0.
        requireView().findViewById<TextView>(R.id.intervalTime) .text =
            if (enable) "$interval" else "30"
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // The toggle only changes how the layout looks; nothing is sent until save is pressed.
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled =
                isChecked
            requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha =
                if (isChecked) 1f else 0.5f
        }
        requireView().findViewById<View>(R.id.remindIntervalLayout).setOnClickListener {
            // The ruler opens at the stored interval, or at 30 when it is 0. Its result is cut to
            // an integer and only written into the label.
            RulerDialogFragment.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                10f,
                120f,
                if (interval == 0) 30f else interval.toFloat(),
                10f,
                6,
                true
            ) {
                requireView().findViewById<TextView>(R.id.intervalTime).text = it.toInt().toString()
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // interval is taken from the label, so the ruler's choice reaches the request only
            // through this text.
            interval = requireView().findViewById<TextView>(R.id.intervalTime).text.toString()
                .toInt()
            execute(rxLifeScope, {
                val isForFamily = familyUserId != null
                val enable =
                    requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked
                // Turning the feature off sends an interval of 0, which matches how initialize
                // reads 0 as off. For example, with the toggle off and 40 shown, the call gets
                // enable 0 and interval 0.
                val intervalTime = if (enable) interval else 0
                JiAiFSeriesNetworkService.setAtrialFibrillationMeasureSetting(
                    isForFamily,
                    enable.getInt(),
                    intervalTime
                )
                // The toast and pop run only if the request call returns without throwing.
                showSuccessToast(R.string.commit_success)
                pop()
            }, onFinally = {
                dismissProgressDialog()
            }, onStart = {
                showProgressDialog(R.string.operating)
            })
        }
    }
}
