/*
 * Shows and edits a watch's heart-rate settings: the measuring interval, the alert switch, and the
 * high and low alert thresholds. initialize fills the views from the hosting activity's cached
 * m3Setting and alertConfig. The ruler and dialog callbacks update only the labels and
 * intervalMinute. On save, the thresholds are read back from the rulers and posted as user config,
 * and for a family member also as a relation. The interval is then sent through MF3NetworkService,
 * and only that call's result decides between the success path (toast and pop) and the error
 * toast.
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

class MF3HrSetFragment : CommonFragment() {

    /**
     * 心率检测间隔，拿到的值单位为秒
     */
    private var intervalMinute: Int = 10

    /**
     * The cast fails if this fragment is shown by any other activity.
     */
    private val aty: UserWatchInfoActivity by lazy {
        getSupportActivity() as UserWatchInfoActivity
    }

    override fun initialize() {
        setAppBarTitle(R.string.hr_alert_setting)
        // Example: hrtstart 900 gives 15 minutes. A value of 300 (below 600) or a null setting
        // keeps the current 10.
        intervalMinute = aty.m3Setting?.hrtstart?.let {
            if (it < 600) intervalMinute else it / 60
        } ?: intervalMinute
        // The switch is checked only when heartSwitch is exactly 1, so a missing config leaves it
        // off.
        requireView().findViewById<SwitchMaterial>(R.id.alertSwitch).isChecked =
            aty.alertConfig?.heartSwitch == 1
        requireView().findViewById<TextView>(R.id.intervalTime).text =
            intervalMinute.toString() + forString(R.string.minute)
        // Falls back to 120 high and 40 low when no config exists. Both rulers share the 30–180
        // range with step 1, so stored values outside it are passed to the ruler unchanged.
        val max = aty.alertConfig?.heartMax ?: 120
        requireView().findViewById<TextView>(R.id.hrHighAlert).text = max.toString()
        requireView().findViewById<View>(R.id.hrHighRulerView).alwaysGetGesture()
        requireView().findViewById<RulerView>(R.id.hrHighRulerView).setValue(
            30f, 180f, max.toFloat(), 1f, 10
        )
        val min = aty.alertConfig?.heartMin ?: 40
        requireView().findViewById<TextView>(R.id.hrLowAlert).text = min.toString()
        requireView().findViewById<View>(R.id.hrLowRulerView).alwaysGetGesture()
        requireView().findViewById<RulerView>(R.id.hrLowRulerView).setValue(
            30f, 180f, min.toFloat(), 1f, 10
        )
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            getSupportActivity().onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.intervalLayout).setOnClickListener {
            // The click callback receives an index and looks it up in the same intervalList that
            // the dialog displays. The trailing lambda only formats each entry as its number plus
            // the minute label.
            val dialog = ListDialogFragment(
                MF3NetworkService.intervalList,
                { index: Int ->
                    intervalMinute = MF3NetworkService.intervalList[index]
                    requireView().findViewById<TextView>(R.id.intervalTime).text =
                        intervalMinute.toString() + forString(R.string.minute)
                }) { value: Int ->
                value.toString() + forString(R.string.minute)
            }
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, this.javaClass.simpleName)
        }
        // These listeners only refresh the labels. Saving reads the rulers' currentValue directly,
        // not the label text.
        requireView().findViewById<RulerView>(R.id.hrHighRulerView).setOnValueChangedListener {
            val max = it.toInt()
            requireView().findViewById<TextView>(R.id.hrHighAlert).text = max.toString()
        }
        requireView().findViewById<RulerView>(R.id.hrLowRulerView).setOnValueChangedListener {
            val min = it.toInt()
            requireView().findViewById<TextView>(R.id.hrLowAlert).text = min.toString()
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // The trailing lambdas show the progress dialog before the block and dismiss it
            // afterwards.
            rxLifeScope.execute({
                saveAlertSwitchStatus()
                // Runs only after both config posts have been awaited. Their responses are not
                // inspected, so the toast reflects this call alone.
                val isSuccess = MF3NetworkService.setHrMeasureSetting(intervalMinute)
                if (isSuccess) {
                    showSuccessToast(R.string.save_successful)
                    pop()
                } else {
                    showErrorToast(R.string.operate_failure)
                }
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    private suspend fun saveAlertSwitchStatus() {
        // The current account counts as the main user when the watch belongs to its own uid.
        val isMainUser = aty.userId == UserConfigMMKV.user?.uid
        val configParams = HashMap<String, Any?>()
        configParams["createUserUid"] = UserConfigMMKV.user?.uid
        configParams["uid"] = aty.userId
        configParams["heartMin"] =
            requireView().findViewById<RulerView>(R.id.hrLowRulerView).currentValue.toInt()
        configParams["heartMax"] =
            requireView().findViewById<RulerView>(R.id.hrHighRulerView).currentValue.toInt()
        // Only the main user's config carries heartSwitch. For family members the switch goes to
        // the relation request below.
        if (isMainUser) {
            configParams["heartSwitch"] =
                if (requireView().findViewById<SwitchMaterial>(R.id.alertSwitch).isChecked) 1 else 0
        }
        postRequest(
            "/user/config/update", configParams, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyParser<Any>() {}).await()
        // Main users stop here, so the relation request is sent only when the watch belongs to
        // another user.
        if (isMainUser) return
        // Non-main users also store the switch on the family relation
        val relationParams = HashMap<String, Any?>()
        relationParams["heartSwitch"] =
            if (requireView().findViewById<SwitchMaterial>(R.id.alertSwitch).isChecked) 1 else 0
        relationParams["familyUserId"] = aty.userId
        relationParams["mainUserId"] = UserConfigMMKV.user?.uid
        postRequest(
            "/family/updateFmRelation", relationParams, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyParser<Any>() {}).await()
    }

    /**
     * Supplies the layout that holds every view id looked up above.
     */
    override fun setViewLayout(): Int {
        return R.layout.fragment_mf3_hr_set
    }
}
