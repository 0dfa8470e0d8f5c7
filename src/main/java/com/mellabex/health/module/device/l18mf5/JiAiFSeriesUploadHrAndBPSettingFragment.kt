/*
 * Shows and saves a watch's heart-rate and blood-pressure upload interval and alert thresholds,
 * using the host UserWatchInfoActivity for the current values. initialize fills the toggle,
 * interval label and three rulers from the activity's l18Setting and alertConfig. bindEvent wires
 * each ruler to its label and the interval dialog to the interval label. Save later reads back the
 * labels, rulers and toggle, so those views hold the edited state. Save first sends the frequency
 * through JiAiFSeriesNetworkService, then posts the thresholds, and closes the screen only when
 * both finish.
 */
package com.mellabex.health.module.device.l18mf5

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.switchmaterial.SwitchMaterial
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
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.RulerView
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class JiAiFSeriesUploadHrAndBPSettingFragment : CommonFragment() {

    /**
     * Casting with as throws ClassCastException if this fragment is hosted by any other activity.
     */
    private val aty by lazy { supportActivity as UserWatchInfoActivity }

    /**
     * Lazy, so alertConfig is read once on first access; 70 is used when the config or heartMax is
     * null.
     */
    private val highHrAlertValue by lazy { aty.alertConfig?.heartMax ?: 70 }

    private val lowHrAlertValue by lazy { aty.alertConfig?.heartMin ?: 70 }

    private val bpMaxAlertValue by lazy { aty.alertConfig?.sbpMax ?: 120 }

    /**
     * A non-empty id means the settings apply to a family member rather than the logged-in user.
     */
    private val familyUserId by lazy { aty.userId }

    override fun initialize() {
        setAppBarTitle(R.string.hr_and_bp_frequency)
        // upload interval is stored in seconds and shown in minutes
        val uploadFreq = aty.l18Setting?.bldstart
        // bldstart is converted from seconds to whole minutes, with a floor of 10. For example,
        // 1800 gives "30" and 300 gives "10". Null or 0 gives "10" and leaves the toggle off.
        requireView().findViewById<TextView>(R.id.intervalTime).text =
            if (uploadFreq.isNullOrZero()) "10" else if (uploadFreq!! >= 60 * 10) (uploadFreq / 60).toString() else "10"
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
            !uploadFreq.isNullOrZero()
        // Dims and disables the interval row to match the toggle's starting state.
        setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)

        requireView().findViewById<TextView>(R.id.highAlertValue).text =
            highHrAlertValue.toString()
        requireView().findViewById<TextView>(R.id.lowAlertValue).text =
            lowHrAlertValue.toString()
        requireView().findViewById<TextView>(R.id.bpAlertValue).text =
            bpMaxAlertValue.toString()
        requireView().findViewById<RulerView>(R.id.highHrRulerView)
            .setValue(30f, 180f, highHrAlertValue.toFloat(), 1f, 10)
        requireView().findViewById<RulerView>(R.id.lowHrRulerView)
            .setValue(30f, 180f, lowHrAlertValue.toFloat(), 1f, 10)
        requireView().findViewById<RulerView>(R.id.bpRulerView)
            .setValue(40f, 180f, bpMaxAlertValue.toFloat(), 1f, 10)

        requireView().findViewById<View>(R.id.highHrRulerView).alwaysGetGesture()
        requireView().findViewById<View>(R.id.lowHrRulerView).alwaysGetGesture()
        requireView().findViewById<View>(R.id.bpRulerView).alwaysGetGesture()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        // The listener runs after the switch flips, so isChecked already holds the new state.
        requireView().findViewById<View>(R.id.functionToggle).setOnClickListener {
            setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
        }

        // The label shows the ruler value cut to an integer, so 72.6 shows as "72".
        requireView().findViewById<RulerView>(R.id.highHrRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.highAlertValue).text = it.toInt().toString()
        }

        requireView().findViewById<RulerView>(R.id.lowHrRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.lowAlertValue).text = it.toInt().toString()
        }

        requireView().findViewById<RulerView>(R.id.bpRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.bpAlertValue).text = it.toInt().toString()
        }

        // The dialog opens at the current label value, which must parse as a float. The picked
        // value is written back to the label, which save reads as the interval.
        requireView().findViewById<View>(R.id.remindIntervalLayout).setOnClickListener {
            RulerDialogFragment.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                10f,
                8 * 60f,
                requireView().findViewById<TextView>(R.id.intervalTime).text.toString()
                    .toFloat(),
                10f,
                6,
                true
            ) {
                requireView().findViewById<TextView>(R.id.intervalTime).text = it.toInt().toString()
            }
        }

        // Only the three rulers move to fixed values; the toggle and interval are left unchanged.
        requireView().findViewById<View>(R.id.reset).setOnClickListener {
            requireView().findViewById<RulerView>(R.id.highHrRulerView).setValue(130f)
            requireView().findViewById<RulerView>(R.id.lowHrRulerView).setValue(45f)
            requireView().findViewById<RulerView>(R.id.bpRulerView).setValue(135f)
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // If no user is stored in UserConfigMMKV, the tap does nothing.
            UserConfigMMKV.user?.let { user ->
                val checked =
                    if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) 1 else 0
                // The same emptiness check picks the network target here and the uid below.
                val isForChildren = !familyUserId.isNullOrEmpty()
                // The label is parsed with toInt, so its text has to stay a whole number.
                val interval =
                    requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toInt()

                rxLifeScope.execute(
                    {
                        // Runs before the threshold post; if it throws, the thresholds are not
                        // sent and the screen stays open.
                        JiAiFSeriesNetworkService.setHrAndBPFrequency(
                            checked, interval, isForChildren
                        )
                        val param = HashMap<String, Any?>()
                        param["createUserUid"] = user.uid
                        // createUserUid is always the logged-in user, while uid switches to the
                        // family member when one is set.
                        param["uid"] = if (isForChildren) familyUserId else user.uid
                        // Thresholds are read from the rulers' currentValue, not the labels, and
                        // are cut to integers.
                        param["heartMax"] =
                            requireView().findViewById<RulerView>(R.id.highHrRulerView).currentValue.toInt()
                        param["heartMin"] =
                            requireView().findViewById<RulerView>(R.id.lowHrRulerView).currentValue.toInt()
                        param["sbpMax"] =
                            requireView().findViewById<RulerView>(R.id.bpRulerView).currentValue.toInt()
                        postRequest(
                            "/user/config/update", param, false, false,
                            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        ).toParser(object : ResultBodyParser<Any>() {}).await()
                        showCenterToast(R.string.save_successful)
                        // The screen closes only after both requests have finished without
                        // throwing.
                        pop()
                    },
                    null,
                    {
                        // This lambda shows the progress dialog, and the next one dismisses it.
                        showProgressDialog(R.string.operating)
                    },
                    {
                        dismissProgressDialog()
                    },
                )
            }
        }

        requireView().findViewById<View>(R.id.measureNow).setOnClickListener {
            rxLifeScope.execute(
                {
                    // The measure request uses the same family-member check as save.
                    val isForChildren = !familyUserId.isNullOrEmpty()
                    JiAiFSeriesNetworkService.measureBPImmediately(isForChildren)
                    showCenterToast(R.string.com_response_tip_measure)
                },
                null,
                {
                    showProgressDialog(R.string.operating)
                },
                {
                    dismissProgressDialog()
                },
            )
        }
    }

    /**
     * Only the interval row is dimmed and disabled; the toggle and the rulers stay active.
     */
    private fun setEnable(isEnable: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).also {
            it.alpha = if (isEnable) {
                1f
            } else {
                0.5f
            }
            it.isEnabled = isEnable
        }

    }

    override fun setViewLayout() = R.layout.fragment_jiai_series_upload_hr_bp_setting
}
