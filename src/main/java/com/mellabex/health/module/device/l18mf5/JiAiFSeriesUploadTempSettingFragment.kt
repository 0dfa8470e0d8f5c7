/*
 * Lets a user edit a watch's temperature settings: whether periodic measuring is on, its interval
 * in minutes, and the high and low alert thresholds. initialize fills the views from the host
 * activity's l18Setting and alertConfig, falling back to 10 minutes, 37.2 and 32 when values are
 * missing. bindEvent connects the rulers and the interval dialog to their labels. Saving sends the
 * frequency through JiAiFSeriesNetworkService, then posts the thresholds to /user/config/update,
 * and sets a result and pops only after both calls return. familyUserId decides whether requests
 * target a family member's device.
 */
package com.mellabex.health.module.device.l18mf5

import android.app.Activity.RESULT_OK
import androidx.lifecycle.rxLifeScope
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
import kotlinx.android.synthetic.main.fragment_f_series_temperature.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class JiAiFSeriesUploadTempSettingFragment : CommonFragment() {
    /**
     * The cast throws if the fragment is hosted by any other activity; lazy defers it until first
     * use after attach.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }

    /** 最大预警温度 */
    private val maxAlertTemp by lazy { aty.alertConfig?.twMax?.toFloat() ?: 37.2f }

    /** 最小预警温度 */
    private val minAlertTemp by lazy { aty.alertConfig?.twMin?.toFloat() ?: 32f }

    /**
     * A non-empty value marks the device as a family member's; both save and measure derive
     * isFamilyDevice from it.
     */
    internal val familyUserId: String? by lazy { aty.userId }

    override fun setViewLayout(): Int = R.layout.fragment_f_series_temperature

    override fun initialize() {
        setAppBarTitle(R.string.temperature_menu)
        // Plain let (not ?.let), so null also reaches the block. wdstart is divided by 60 for
        // display: 1800 shows "30". Values from 1 to 599 show "10", which is also the dialog's
        // minimum.
        aty.l18Setting?.wdstart.let {
            if (!it.isNullOrZero()) {
                if (it!! >= 600) {
                    intervalTime.text = (it / 60).toString()
                } else {
                    intervalTime.text = "10"
                }
            } else {
                intervalTime.text = "10"
            }
            // Null or zero means periodic measuring is off.
            functionToggle.isChecked = !it.isNullOrZero()
            setEnable(functionToggle.isChecked)
        }
        highAlertValue.text = maxAlertTemp.toString()
        lowAlertValue.text = minAlertTemp.toString()
        // 温度范围：34-45度线尺，间隔0.1度
        highValueRulerView.setValue(34f, 45f, maxAlertTemp, 0.1f, 10)
        // The low ruler spans 28 to 38 in 0.1 steps and starts at minAlertTemp.
        lowValueRulerView.setValue(28f, 38f, minAlertTemp, 0.1f, 10)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        functionToggle.setOnClickListener {
            setEnable(functionToggle.isChecked)
        }

        remindIntervalLayout.setOnClickListener {
            // defValue parses the label, which only ever holds a whole number written by
            // initialize or by the callback below.
            RulerDialogFragment.show(
                fragmentManager = parentFragmentManager,
                title = forString(R.string.choose_interval_time),
                unitString = forString(R.string.minute),
                minValue = 10f,
                maxValue = 480f,
                defValue = intervalTime.text.toString().toFloat(),
                unit = 10f,
                preCount = 6,
                isDiscardDecimal = true
            ) {
                // Whole minutes are stored so that save's toInt() parse succeeds.
                intervalTime.text = it.toInt().toString()
            }
        }

        // 高温预警
        highValueRulerView.setOnValueChangedListener {
            // Labels are display only; save reads currentValue from the rulers directly.
            highAlertValue.text = it.toString()
        }
        // 低温预警
        lowValueRulerView.setOnValueChangedListener {
            lowAlertValue.text = it.toString()
        }

        highValueRulerView.alwaysGetGesture()
        lowValueRulerView.alwaysGetGesture()
        reset.setOnClickListener {
            // Restores the same 37.2 and 32 defaults that are used when alertConfig has no values.
            highValueRulerView.setValue(37.2f)
            lowValueRulerView.setValue(32f)
        }

        saveSetting.setOnClickListener {
            // Nothing is sent when no user is logged in.
            UserConfigMMKV.user?.let { user ->
                val isFamilyDevice = familyUserId.isNullOrEmpty().not()
                val interval = intervalTime.text.toString().toInt()
                // The frequency call runs before the threshold post; if it throws, the post, the
                // result and pop() are all skipped.
                execute(scope = rxLifeScope,
                    block = {
                        JiAiFSeriesNetworkService.setTempFrequency(
                            if (functionToggle.isChecked) 1 else 0,
                            interval,
                            isFamilyDevice
                        )

                        val map = hashMapOf<String, Any?>()
                        map["createUserUid"] = user.uid
                        map["uid"] = if (isFamilyDevice) familyUserId else user.uid
                        map["twMax"] = highValueRulerView.currentValue
                        map["twMin"] = lowValueRulerView.currentValue
                        postRequest(
                            "/user/config/update",
                            map,
                            false,
                            false,
                            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        ).toParser(object : ResultBodyParser<Any>() {}).await()
                        setFragmentResult(RESULT_OK, null)
                        showCenterToast(R.string.save_successful)
                        pop()
                    },
                    onStart = {
                        showProgressDialog(R.string.operating)
                    },
                    onFinally = {
                        dismissProgressDialog()
                    })
            }
        }

        measureNow.setOnClickListener {
            // Requests an immediate reading; the toast shows only if the call returns without
            // throwing.
            execute(scope = rxLifeScope,
                block = {
                    val isFamilyDevice = familyUserId.isNullOrEmpty().not()
                    JiAiFSeriesNetworkService.measureTempImmediately(isFamilyDevice)
                    showCenterToast(R.string.com_response_tip_measure)
                },
                onStart = {
                    showProgressDialog(R.string.operating)
                },
                onFinally = {
                    dismissProgressDialog()
                })
        }
    }

    /**
     * Dims the interval row to half opacity and blocks taps while the toggle is off; the saved
     * interval keeps its last value.
     */
    private fun setEnable(enable: Boolean) {
        remindIntervalLayout.alpha = if (enable) 1.0f else 0.5f
        remindIntervalLayout.isEnabled = enable
    }
}
