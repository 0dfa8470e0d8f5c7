/*
 * Shows and saves the SpO2 alert settings of the user opened in the host UserWatchInfoActivity,
 * reading the stored interval and threshold from that activity's mf2Setting and alertConfig.
 * Saving sends the threshold and then the measurement interval through MF2NetworkService, posts
 * the threshold to the server, and then returns RESULT_OK and pops. A second button asks for a
 * measurement right away.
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
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.fragment_mf2_spo2h_set.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MF2Spo2hSetFragment : CommonFragment() {

    /**
     * The cast fails if the fragment is hosted by any other activity.
     */
    internal val aty: UserWatchInfoActivity by lazy {
        supportActivity as UserWatchInfoActivity
    }

    /**
     * Read once because it is lazy, and falls back to 90 when alertConfig or spo2Min is null.
     */
    private val minSpo2Alert: Double by lazy {
        aty.alertConfig?.spo2Min ?: 90.0
    }

    internal val familyUserId: String? by lazy {
        aty.userId
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_mf2_spo2h_set
    }

    override fun initialize() {
        setAppBarTitle(R.string.spo2h_measure_alert_setting)

        // oxstart is kept in seconds, the screen shows minutes
        val time = (aty.mf2Setting?.oxstart ?: 0)

        // Integer division turns seconds into minutes: 300 gives "5" and 90 gives "1", while 0 or
        // anything under 60 shows "1".
        intervalTime.text = if (!time.isNullOrZero() && time >= 60) (time / 60).toString() else "1"

        // A nonzero interval counts as switched on, and setEnable then brings the interval row in
        // line with the switch.
        functionToggle.isChecked = !time.isNullOrZero()
        setEnable(functionToggle.isChecked)

        alertRulerView.setValue(70f, 100f, minSpo2Alert.toFloat(), 1f, 5)
        alertValue.text = minSpo2Alert.toInt().toString()

    }

    override fun bindEvent() {

        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        functionToggle.setOnClickListener {
            setEnable(functionToggle.isChecked)
        }

        // The dialog's starting value is parsed from the label, so the label must always hold an
        // integer. The callback's toInt keeps it that way.
        remindIntervalLayout.setOnClickListener {
            RulerDialogFragment.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                1f,
                480f,
                intervalTime.text.toString().toFloat(),
                1f,
                10,
                true
            )
            { currentValue: Float ->
                intervalTime.text = currentValue.toInt().toString()
            }
        }

        alertRulerView.setOnValueChangedListener { currentValue ->
            alertValue.text = currentValue.toInt().toString()
        }

        reset.setOnClickListener {
            alertRulerView.setValue(95.0F)
        }

        saveSetting.setOnClickListener {
            // With no stored user the click does nothing, not even a toast.
            val user = UserConfigMMKV.getUser() ?: return@setOnClickListener
            val interValTime = intervalTime.text.toString().toInt()
            execute(this.rxLifeScope, {

                // alertConfig is changed in place before any request, so the activity holds the
                // new values even if a later step fails. If it is null, 90 is sent.
                val alertConfig = aty.alertConfig
                alertConfig?.spo2Switch = if (functionToggle.isChecked) 1 else 0
                alertConfig?.spo2Min = alertRulerView.currentValue.toDouble()
                // The steps run in order, and a failure here stops the interval update and the
                // server call.
                if (!MF2NetworkService.setSpo2hAlert(alertConfig?.spo2Min?.toInt() ?: 90)) {
                    ToastKit.show(R.string.set_failed)
                    return@execute
                }


                // Minutes go back to seconds, so 5 gives 300, and 0 turns periodic measuring off.
                aty.mf2Setting?.oxstart = if (functionToggle.isChecked) (interValTime * 60) else 0
                if (!MF2NetworkService.setSpo2hInterval(aty.mf2Setting?.oxstart ?: 0)) {
                    ToastKit.show(R.string.set_failed)
                    return@execute
                }

                // Only spo2Min is sent to the server, not the switch or the interval.
                val params = HashMap<String, Any?>()
                params["createUserUid"] = user.uid
                params["uid"] = familyUserId
                params["spo2Min"] = alertRulerView.currentValue.toDouble()
                val param = postRequest(
                    "/user/config/update",
                    params,
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {})
                param.await()

                // RESULT_OK lets the caller know the settings changed.
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()


            }, null, {
                // The last two lambdas show the progress dialog and then dismiss it.
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })

        }

        measureNow.setOnClickListener {
            execute(this.rxLifeScope, {
                // The toast appears once the call returns, whatever its result.
                MF2NetworkService.measureSpo2hNow()
                ToastKit.show(R.string.com_response_tip_measure)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * A disabled interval row is also shown at half opacity.
     */
    private fun setEnable(enable: Boolean) {
        remindIntervalLayout.alpha = if (enable) 1.0F else 0.5F
        remindIntervalLayout.isEnabled = enable

    }

}
