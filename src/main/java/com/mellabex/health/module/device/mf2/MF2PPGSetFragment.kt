/*
 * Edits how often the watch takes PPG measurements, inside a UserWatchInfoActivity. The interval
 * is stored in seconds in the activity's cached mf2Setting.ppgstart, where 0 means off, and is
 * shown in minutes. Saving sends the value through MF2NetworkService and updates the cache only
 * when the watch accepts it. Both network actions run through execute, which shows a progress
 * dialog while they run and dismisses it afterwards.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity.RESULT_OK
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.RulerDialogFragment
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.fragment_mf2_ppg_set_fragment.*

class MF2PPGSetFragment : CommonFragment() {
    // The cast fails on first access if the fragment is hosted by any other activity.
    internal val aty: UserWatchInfoActivity by lazy {
        supportActivity as UserWatchInfoActivity
    }

    private val familyUserId by lazy {
        aty.userId
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_mf2_ppg_set_fragment
    }

    override fun initialize() {
        setAppBarTitle(R.string.ppg_measure_setting)

        // 初始化ppg开关时间
        val ppgTime = aty.mf2Setting?.ppgstart ?: 0
        functionToggle.isChecked = ppgTime != 0
        enableTimeSelect(functionToggle.isChecked)
        // The value is converted with integer division, so 1800 seconds shows "30" and 90 seconds
        // shows "1". When the feature is off, the field shows 1 so that the ruler still has a
        // valid start value.
        intervalTime.text = if (ppgTime == 0) "1" else (ppgTime / 60).toString()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        functionToggle.setOnCheckedChangeListener { compoundButton, isChecked ->
            enableTimeSelect(isChecked)
        }

        remindIntervalLayout.setOnClickListener {
            // The ruler allows 1 to 480 minutes in steps of 1. The current text is parsed as a
            // float, so the field must always hold a number.
            RulerDialogFragment.show(parentFragmentManager,
                R.string.choose_interval_time.forString(),
                R.string.minute.forString(),
                1f,
                480f,
                intervalTime.text.toString().toFloat(),
                1f,
                10,
                true) {
                intervalTime.text = it.toInt().toString()
            }
        }

        saveSetting.setOnClickListener {
            execute(this@MF2PPGSetFragment.rxLifeScope, {
                // Minutes are converted to seconds, so 30 becomes 1800. A disabled toggle sends 0.
                val time = if (functionToggle.isChecked) intervalTime.text.toString().toInt() * 60 else 0
                if (!MF2NetworkService.setPPGInterval(time)) {
                    ToastKit.show(R.string.set_failed)
                    return@execute
                }
                // The cached setting is updated once the watch has taken the command.
                aty.mf2Setting?.apply {
                    ppgstart = time
                }

                ToastKit.show(R.string.save_successful)

                // The caller receives RESULT_OK only on this successful path.
                setFragmentResult(RESULT_OK, null)
                pop()
            }, null, {
                showProgressDialog(R.string.loading)
            }, {
                dismissProgressDialog()
            })
        }

        measureNow.setOnClickListener {
            execute(this@MF2PPGSetFragment.rxLifeScope, {
                MF2NetworkService.measurePPGNow()
                ToastKit.show(R.string.com_response_tip_measure)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    // While the feature is off, the interval row is shown at half opacity and cannot be clicked.
    private fun enableTimeSelect(enable: Boolean) {
        remindIntervalLayout.apply {
            alpha = if (enable) 1f else .5f
            isEnabled = enable
        }
    }
}
