/*
 * Lets the user set the heart-rate measurement interval and the high and low heart-rate alert
 * values. It reads these from the hosting UserWatchInfoActivity's alertConfig and mf2Setting
 * objects, and writes them back there when saving. initialize fills the views from those objects,
 * falling back to 80/60 bpm and a one-minute interval, and bindEvent wires the controls. Saving
 * sends the interval to the device through MF2NetworkService first. Only if that succeeds are the
 * alert values posted to the server, after which RESULT_OK is returned and the fragment pops. The
 * interval is shown in minutes but stored in seconds.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.ToastKit
import com.zenlenix.jkit.isNullOrZero
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.RulerDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.alwaysGetGesture
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.fragment_mf2_hr_set.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MF2HrSetFragment : CommonFragment() {

    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }
    private val maxAlertHr by lazy { aty.alertConfig?.heartMax ?: 80 }
    private val minAlertHr by lazy { aty.alertConfig?.heartMin ?: 60 }

    private val familyUserId by lazy { aty.userId }

    override fun initialize() {
        setAppBarTitle(R.string.hr_measure_alert_setting)
        val interval = aty.mf2Setting?.hrtstart ?: 0
        // The stored value is in seconds and is shown in whole minutes, so 150 shows "2". Anything
        // under 60, including 0, shows "1", so intervalTime always holds a number that the
        // interval dialog can parse.
        intervalTime.text =
            if (interval.isNullOrZero() || interval < 60) "1" else (interval / 60).toString()
        // A stored interval of zero means the function is off.
        functionToggle.isChecked = !interval.isNullOrZero()
        setEnable(functionToggle.isChecked)
        // Both rulers span 30 to 180 bpm in steps of 1.
        highValueRulerView.setValue(30f, 180f, maxAlertHr.toFloat(), 1f, 10)
        lowValueRulerView.setValue(30f, 180f, minAlertHr.toFloat(), 1f, 10)
        highAlertValue.text = maxAlertHr.toString()
        lowAlertValue.text = minAlertHr.toString()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        functionToggle.setOnClickListener {
            setEnable(functionToggle.isChecked)
        }
        remindIntervalLayout.setOnClickListener {
            RulerDialogFragment.show(
                parentFragmentManager, forString(R.string.choose_interval_time),
                forString(R.string.minute), 1f, 480f, intervalTime.text.toString().toFloat(), 1f, 10, true
            ) {
                intervalTime.text = it.toInt().toString()
            }
        }
        highValueRulerView.setOnValueChangedListener {
            highAlertValue.text = it.toInt().toString()
        }
        lowValueRulerView.setOnValueChangedListener {
            lowAlertValue.text = it.toInt().toString()
        }
        highValueRulerView.alwaysGetGesture()
        lowValueRulerView.alwaysGetGesture()
        // Reset only moves the rulers to 130 and 45; nothing is sent until saveSetting is pressed.
        reset.setOnClickListener {
            highValueRulerView.setValue(130f)
            lowValueRulerView.setValue(45f)
        }
        saveSetting.setOnClickListener {
            val user = UserConfigMMKV.getUser() ?: return@setOnClickListener
            // A non-empty userId from the activity means another user's settings are being edited.
            // That id is sent as "uid", while the logged-in user is sent as the creator.
            val isFamilyUser = !familyUserId.isNullOrEmpty()
            val inter = intervalTime.text.toString().toInt()
            rxLifeScope.execute({
                // The activity's shared objects are changed before the device call and stay
                // changed even when that call fails.
                aty.alertConfig?.heartSwitch = if (functionToggle.isChecked) 1 else 0
                aty.alertConfig?.heartMax = highValueRulerView.currentValue.toInt()
                aty.alertConfig?.heartMin = lowValueRulerView.currentValue.toInt()
                // Converts minutes back to seconds, so 5 becomes 300. When the toggle is off it
                // stores 0, which initialize reads as off.
                aty.mf2Setting?.hrtstart = if (functionToggle.isChecked) inter * 60 else 0
                // The server update runs only after the device accepts the interval.
                if (!MF2NetworkService.setHrInterval(aty.mf2Setting?.hrtstart ?: 0)) {
                    ToastKit.show(R.string.set_failed)
                    return@execute
                }
                postRequest(
                    "/user/config/update",
                    hashMapOf(
                        "createUserUid" to user.uid,
                        "uid" to if (isFamilyUser) familyUserId else user.uid,
                        "heartMax" to highValueRulerView.currentValue.toInt(),
                        "heartMin" to lowValueRulerView.currentValue.toInt(),
                    ),
                    false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
                // Tells the caller that the settings changed before leaving the screen.
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
        }
        measureNow.setOnClickListener {
            rxLifeScope.execute({
                // The request runs with the progress dialog shown until it finishes.
                MF2NetworkService.measureHrNow()
                ToastKit.show(R.string.com_response_tip_measure)
            }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
        }
    }

    private fun setEnable(enable: Boolean) {
        // The interval row is dimmed and unclickable while the function is off.
        remindIntervalLayout.alpha = if (enable) 1f else 0.5f
        remindIntervalLayout.isEnabled = enable
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_mf2_hr_set
    }
}
