/*
 * Edits an MF2 device's temperature settings: whether timed measurement is on, the measurement
 * interval, and the high and low alert thresholds. It can also start a measurement right away.
 * initialize fills the views from the host activity's alertConfig and mf2Setting, and bindEvent
 * keeps labels in step with the ruler widgets and dialogs. Saving writes the chosen values back
 * into those shared activity objects, then sends the interval to the device through
 * MF2NetworkService. Only if that succeeds does it post the thresholds to the server, then it
 * returns RESULT_OK and leaves the screen.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.switchmaterial.SwitchMaterial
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
import com.mellabex.health.view.RulerView
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MF2TempSetFragment : CommonFragment() {
    /**
     * The cast throws if the fragment is hosted by any other activity, so it can only be shown
     * from UserWatchInfoActivity.
     */
    internal val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }
    /**
     * Read once, on first use; 37.2 is used when there is no config or no stored maximum, and the
     * reset button reuses the same number.
     */
    private val maxAlertTemp by lazy { aty.alertConfig?.twMax ?: 37.2 }
    private val minAlertTemp by lazy { aty.alertConfig?.twMin ?: 32.0 }
    /**
     * A non-empty value marks a family-bound device, and on save it decides which uid the server
     * config is written for.
     */
    internal val familyUserId by lazy { aty.userId }
    override fun setViewLayout(): Int = R.layout.fragment_mf2_temp_set

    override fun initialize() {
        setAppBarTitle(R.string.temperature_menu)
        val interval = aty.mf2Setting?.wdstart

        // Stored interval is in seconds; shown in minutes, with 10 as the fallback
        requireView().findViewById<TextView>(R.id.intervalTime).run {
            this.text = if (interval.isNullOrZero()) {
                "10"
            } else {
                // The stored value is in seconds: 1200 shows as "20", 630 as "10" through integer
                // division, and anything under 600 falls back to "10".
                if (interval!! >= 600) (interval / 60).toString() else 10.toString()
            }
        }

        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).run {
            // The toggle is on only for a non-zero stored interval, which matches saving 0 when
            // the switch is off.
            this.isChecked = !interval.isNullOrZero()
        }
        // Brings the interval row's dimmed or enabled look in line with the switch state just set.
        setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)

        requireView().findViewById<TextView>(R.id.highAlertValue).run {
            this.text = maxAlertTemp.toString()
        }
        requireView().findViewById<TextView>(R.id.lowAlertValue).run {
            this.text = minAlertTemp.toString()
        }
        requireView().findViewById<RulerView>(R.id.highValueRulerView).run {
            this.setValue(34f, 45f, maxAlertTemp.toFloat(), .1f, 10)
        }
        requireView().findViewById<RulerView>(R.id.lowValueRulerView).run {
            this.setValue(28f, 38f, minAlertTemp.toFloat(), .1f, 10)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).run {
            this.setOnClickListener {
                supportActivity.onBackPressed()
            }
        }
        requireView().findViewById<View>(R.id.functionToggle).run {
            this.setOnClickListener {
                // By the time the click listener runs, the switch has already flipped, so this
                // reads the new state.
                setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
            }
        }
        requireView().findViewById<View>(R.id.remindIntervalLayout).run {
            this.setOnClickListener {
                // Offers 10 to 480 minutes in steps of 10, starting from the label's current
                // number. The callback writes back a whole number so the parse on save still
                // works.
                RulerDialogFragment.show(
                    parentFragmentManager, forString(R.string.choose_interval_time),
                    forString(R.string.minute), 10f, 480f,
                    requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toFloat(),
                    10f, 6, true
                ) { value ->
                    requireView().findViewById<TextView>(R.id.intervalTime).text = value.toInt().toString()
                }
            }
        }
        requireView().findViewById<RulerView>(R.id.highValueRulerView).run {
            this.onValueChangedListener = {
                requireView().findViewById<TextView>(R.id.highAlertValue).text = it.toString()
            }
        }
        requireView().findViewById<RulerView>(R.id.lowValueRulerView).run {
            this.onValueChangedListener = {
                requireView().findViewById<TextView>(R.id.lowAlertValue).text = it.toString()
            }
        }
        requireView().findViewById<View>(R.id.highValueRulerView).alwaysGetGesture()
        requireView().findViewById<View>(R.id.lowValueRulerView).alwaysGetGesture()

        // Only moves the two rulers back to the default thresholds; nothing is saved and the
        // toggle and interval are left as they are.
        requireView().findViewById<View>(R.id.reset).setOnClickListener {
            requireView().findViewById<RulerView>(R.id.highValueRulerView).run {
                setValue(37.2f)
            }

            requireView().findViewById<RulerView>(R.id.lowValueRulerView).run {
                setValue(32f)
            }
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // With no logged-in user the click does nothing.
            val user = UserConfigMMKV.user ?: return@setOnClickListener
            val isFamilyDevice = familyUserId.isNullOrEmpty().not()
            val interval = requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toInt()
            execute(rxLifeScope, {
                // With no alertConfig these safe-call writes are skipped, but the request below
                // still sends the ruler values.
                aty.alertConfig?.twSwitch = if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) 1 else 0
                aty.alertConfig?.twMax = requireView().findViewById<RulerView>(R.id.highValueRulerView).currentValue.toString().toDouble()/// 体温上限
                aty.alertConfig?.twMin = requireView().findViewById<RulerView>(R.id.lowValueRulerView).currentValue.toString().toDouble()  /// 体温下限
                // Minutes become seconds, so 20 becomes 1200; with the switch off, 0 is stored.
                aty.mf2Setting?.wdstart = if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) interval * 60 else 0
                // The device is set before the server; on failure nothing is posted, though the
                // activity's fields above have already been changed.
                if (!MF2NetworkService.setTempInterval(aty.mf2Setting?.wdstart ?: 0)) {
                    ToastKit.show(R.string.set_failed)
                    return@execute
                }
                postRequest(
                    "/user/config/update", hashMapOf(
                        "createUserUid" to user.uid,///- createUserUid 创建人uid
                        "uid" to if (isFamilyDevice) familyUserId else user.uid,///- uid 被绑定人uid（非亲情绑定，则代表自己）
                        "twMax" to requireView().findViewById<RulerView>(R.id.highValueRulerView).currentValue,///- 体温上限
                        "twMin" to requireView().findViewById<RulerView>(R.id.lowValueRulerView).currentValue///- 体温下限
                    ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
                // Only reached after the server call has completed, so the caller gets RESULT_OK
                // only when both steps went through.
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, {
                // Shows a progress dialog while the work runs; the next callback dismisses it.
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
        requireView().findViewById<View>(R.id.measureNow).setOnClickListener {
            execute(rxLifeScope, {
                // The call's return value is ignored; the tip is shown once it has returned.
                MF2NetworkService.measureTempNow()
                ToastKit.show(R.string.com_response_tip_measure)
            },
                null,
                {
                    showProgressDialog(R.string.operating)
                },
                {
                    dismissProgressDialog()
                })

        }
    }

    /// 改变状态
    private fun setEnable(isOn: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).run {
            // Dims the interval row to half opacity and disables it, so it cannot open the
            // interval dialog while the feature is off.
            this.alpha = if (isOn) 1f else .5f
            this.isEnabled = isOn
        }

    }


}
