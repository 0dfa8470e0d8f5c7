/*
 * Lets the user switch periodic HRV measuring on or off, choose its interval in minutes, save it,
 * or start a measurement at once. initialize fills the toggle and interval from the hosting
 * activity's mf2Setting, and bindEvent wires the clicks. Saving sends the interval in seconds,
 * with 0 meaning off, through MF2NetworkService. Only when that call succeeds does it write the
 * value back to the activity, return RESULT_OK and pop the fragment.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.RulerDialogFragment
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.fragment_mf2_hrv_set.*

class MF2HRVSetFragment : CommonFragment(){
  // The cast throws unless the fragment is hosted by UserWatchInfoActivity.
  internal val aty by lazy { supportActivity as UserWatchInfoActivity }

  private val familyUserId by lazy { aty.userId }
  
  override fun initialize() {
    setAppBarTitle(R.string.hrv_measure_setting)
    // hrvstart is kept in seconds, the screen shows minutes
    val hrvStart = aty.mf2Setting?.hrvstart?:0
    functionToggle.isChecked = hrvStart != 0
    enableTimeSelect(functionToggle.isChecked)
    // Integer division to minutes, so 300 s shows 5; when off, 1 is shown as the starting choice.
    intervalTime.text = if(hrvStart == 0) "1" else (hrvStart/60).toString()
  }
  
  override fun bindEvent() {
    appBarLeftButton.setOnClickListener {
      supportActivity.onBackPressedSupport()
    }

    functionToggle.setOnCheckedChangeListener { _, isChecked -> 
      enableTimeSelect(isChecked)
    }

    remindIntervalLayout.setOnClickListener {
      // Ruler from 1 to 480 minutes, starting at the shown value, which must parse as a number.
      RulerDialogFragment.show(
        parentFragmentManager, 
        forString(R.string.choose_interval_time),
        forString(R.string.minute),
        1f,
        480f,
        intervalTime.text.toString().toFloat(),
        1f,
        10,
        true){
        intervalTime.text = it.toInt().toString()
      }
    }

    saveSetting.setOnClickListener { 
      rxLifeScope.execute({
        // For example, 5 minutes sends 300.
        val value = if(functionToggle.isChecked) intervalTime.text.toString().toInt() * 60 else 0 
        if (!MF2NetworkService.setHRVInterval(value)) {
          ToastKit.show(R.string.set_failed)
          return@execute
        }
        aty.mf2Setting?.hrvstart = value
        ToastKit.show(R.string.save_successful)
        setFragmentResult(Activity.RESULT_OK, null)
        pop()
      }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }
    
    measureNow.setOnClickListener { 
      rxLifeScope.execute({
        MF2NetworkService.measureHRVNow()
        ToastKit.show(R.string.com_response_tip_measure)
      }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }
  }
  
  // Dims and disables the row so the ruler cannot open while measuring is off.
  private fun enableTimeSelect(enable: Boolean){
    remindIntervalLayout.alpha = if(enable) 1f else 0.5f
    remindIntervalLayout.isEnabled = enable
  }
  
  override fun setViewLayout(): Int {
    return R.layout.fragment_mf2_hrv_set
  }
  
  
}
