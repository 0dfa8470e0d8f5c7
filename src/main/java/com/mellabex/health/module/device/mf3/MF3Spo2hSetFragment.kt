/*
 * Edits the SpO2 alert settings for the user shown by the hosting UserWatchInfoActivity. The
 * screen is seeded from the activity's m3Setting and alertConfig: the measurement interval, the
 * alert switch and a low-threshold ruler, with labels updated as the user edits. Saving posts the
 * threshold to the user config, stores the switch either there or on the family relation, then
 * sends the interval through MF3NetworkService before leaving the screen.
 */
package com.mellabex.health.module.device.mf3

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.google.android.material.switchmaterial.SwitchMaterial
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.alwaysGetGesture
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.view.RulerView
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MF3Spo2hSetFragment : CommonFragment() {

    /**
     * The cast assumes this fragment is hosted by UserWatchInfoActivity; any other host throws on
     * first access.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }

    /**
     * Interval in minutes sent on save; it stays 10 unless the activity's setting or the interval
     * dialog replaces it.
     */
    private var intervalMinute = 10

    override fun initialize() {
        setAppBarTitle(R.string.spo2h_alert_setting)

        // oxstart is in seconds; values below 600 keep the current interval
        intervalMinute = aty.m3Setting?.run { if (oxstart < 600) intervalMinute else oxstart / 60 }
            ?: intervalMinute
        requireView().findViewById<SwitchMaterial>(R.id.alertSwitch).isChecked =
            aty.alertConfig?.spo2Switch == 1
        requireView().findViewById<TextView>(R.id.intervalTime).text =
            "$intervalMinute${forString(R.string.minute)}"

        // Falls back to 95 when there is no alert config or its spo2Min is null.
        val lowAlert = aty.alertConfig?.spo2Min?.toFloat() ?: 95f
        requireView().findViewById<TextView>(R.id.spo2hLowAlert).text = "${lowAlert.toInt()}"
        // The ruler spans 70 to 100 in steps of 1 and opens at lowAlert, so with no config it
        // starts at 95.
        requireView().findViewById<View>(R.id.spo2hLowRulerView).apply { alwaysGetGesture() }
            .findViewById<RulerView>(R.id.spo2hLowRulerView)
            .setValue(70f, 100f, lowAlert, 1f, 5)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.intervalLayout).setOnClickListener {
            // The selection callback receives an index into intervalList, while the label
            // formatter receives the list value itself.
            ListDialogFragment(MF3NetworkService.intervalList, {
                intervalMinute = MF3NetworkService.intervalList[it]
                requireView().findViewById<TextView>(R.id.intervalTime).text =
                    "$intervalMinute${forString(R.string.minute)}"
            }, {
                "$it${forString(R.string.minute)}"
            }).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.show(parentFragmentManager, javaClass.simpleName)
        }
        // Only the label follows the ruler here; the threshold is read from the ruler again when
        // saving.
        requireView().findViewById<RulerView>(R.id.spo2hLowRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.spo2hLowAlert).text = "${it.toInt()}"
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // A progress dialog is shown before the block runs and is dismissed when it ends.
            rxLifeScope.execute({
                saveAlertSwitchStatus()
                // The config requests have already been sent by this point. If the interval call
                // returns false, an error toast is shown and the screen stays open with those
                // changes already posted.
                if (!MF3NetworkService.setSpo2MeasureSetting(intervalMinute)) {
                    showErrorToast(R.string.operate_failure)
                    return@execute
                }
                showSuccessToast(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    private suspend fun saveAlertSwitchStatus() {
        // The viewed user counts as self only when its id matches the signed-in user's uid.
        val self = aty.userId == UserConfigMMKV.user?.uid
        postRequest("/user/config/update", hashMapOf<String, Any?>(
            "createUserUid" to UserConfigMMKV.user?.uid,
            "uid" to aty.userId,
            "spo2Min" to requireView().findViewById<RulerView>(R.id.spo2hLowRulerView).currentValue.toInt()
        ).apply {
            // The switch is written to the user config only for the signed-in user's own account.
            if (self) {
                put(
                    "spo2Switch",
                    if (requireView().findViewById<SwitchMaterial>(R.id.alertSwitch).isChecked) 1 else 0
                )
            }
        }, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyParser<Any>() {}).await()
        // For the user's own account, the single config request is enough.
        if (self) return
        // For a family member the alert switch is stored on the family relation
        postRequest("/family/updateFmRelation", hashMapOf<String, Any?>(
            "spo2Switch" to if (requireView().findViewById<SwitchMaterial>(R.id.alertSwitch).isChecked) 1 else 0,
            "familyUserId" to aty.userId,
            "mainUserId" to UserConfigMMKV.user?.uid
        ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Layout holding the switch, interval row, ruler and save button used above.
     */
    override fun setViewLayout(): Int = R.layout.fragment_mf3_spo2h_set
}
