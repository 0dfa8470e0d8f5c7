/*
 * Shows and edits a watch user's alert switches and fall-detection sensitivity inside
 * UserWatchInfoActivity. initialize creates the adapter, which bindEvent then uses, so initialize
 * must run first. doExtra copies the activity's alertConfig and l18Setting into alertList and the
 * sensitivity label. Toggles go through updateAlertSetting: the fall alert goes to
 * JiAiFSeriesNetworkService, and other switches are posted to one of two endpoints depending on
 * whether the signed-in uid matches the activity's userId.
 */
package com.mellabex.health.module.device.l18mf5

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.entity.AlertSwitchConfig
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.AlertReminderAdapter
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.fragment_alert_reminder.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class JiAiFSeriesAlertSettingFragment : CommonFragment() {

    private lateinit var adapter: AlertReminderAdapter
    private val aty by lazy { supportActivity as UserWatchInfoActivity }
    /**
     * Also sets the isFamily flag: a non-empty value marks family mode in both toggle and
     * sensitivity calls.
     */
    private val familyUserUid by lazy { aty.userId }

    /**
     * Order is significant: a picked index plus one is the level sent to the service, and doExtra
     * reads the label at level minus one, so low, normal and high map to 1, 2 and 3.
     */
    val sensitivityList = mutableListOf(
        R.string.low_level_of_sensitivity, R.string.normal_level_of_sensitivity, R.string.high_level_of_sensitivity
    )

    /**
     * Positions are fixed: doExtra fills these entries by index 0 to 5, with the fall alert at
     * index 5.
     */
    private val alertList = mutableListOf(
        AlertSwitchConfig(R.string.hr_alert, false),
        AlertSwitchConfig(R.string.temperature_alert, false),
        AlertSwitchConfig(R.string.spo2h_alert, false),
        AlertSwitchConfig(R.string.blood_pressure_alert, false),
        AlertSwitchConfig(R.string.fence_alert, false),
        AlertSwitchConfig(R.string.fall_alert, false),
    )

    override fun setViewLayout() = R.layout.fragment_alert_reminder

    override fun initialize() {
        setAppBarTitle(R.string.alert_reminder)

        adapter = AlertReminderAdapter(supportActivity, alertList)
        alertRecyclerView.adapter = adapter
        alertRecyclerView.addPaddingItemDecoration()

        fallSensitiveLayout.visibility = View.VISIBLE
    }


    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // Passes the item's string resource id as the key that updateAlertSetting dispatches on.
        adapter.onToggleChanged = { item, isChecked ->
            updateAlertSetting(item.name, isChecked, !familyUserUid.isNullOrEmpty())
        }

        fallSensitiveLayout.setOnClickListener {
            // The first callback gets the picked index; for example index 2 sends level 3 and
            // shows the high label. The label changes only after the service call returns without
            // throwing.
            val dialog = ListDialogFragment(sensitivityList, {
                rxLifeScope.execute({
                    JiAiFSeriesNetworkService.setFallAlertLevelOfSensitivity(it + 1, !familyUserUid.isNullOrEmpty())
                    level.setText(sensitivityList[it])
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }, { forString(it) })
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, this@JiAiFSeriesAlertSettingFragment.javaClass.simpleName)
        }
    }

    override fun doExtra() {
        // A missing config or any value other than 1 leaves the switch off.
        alertList[0].isEnable = aty.alertConfig?.heartSwitch == 1
        alertList[1].isEnable = aty.alertConfig?.twSwitch == 1
        alertList[2].isEnable = aty.alertConfig?.spo2Switch == 1
        alertList[3].isEnable = aty.alertConfig?.bpSwitch == 1
        alertList[4].isEnable = aty.alertConfig?.fenceSwitch == 1
        alertList[5].isEnable = aty.l18Setting?.fallDown == 1
        // A missing setting defaults to level 2, the normal sensitivity.
        val fallSensitive = aty.l18Setting?.fallSensitive ?: 2
        // Out-of-range levels fall back to the normal sensitivity
        val sensitivity = if (fallSensitive in 1..3) fallSensitive else 2
        level.setText(sensitivityList[sensitivity - 1])

        // Dims and disables the sensitivity row when the fall alert is off.
        fallSensitiveUIChange(alertList[5].isEnable)
    }

    private fun updateAlertSetting(name: Int, isEnable: Boolean, isFamily: Boolean = false) {
        // Without a signed-in user the toggle returns without sending a request or showing
        // progress.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            // The fall alert has no field in getParamsName and goes through the device service
            // instead.
            if (name != R.string.fall_alert) {
                val params = hashMapOf<String, Any?>(getParamsName(name) to if (isEnable) 1 else 0)
                // When the signed-in uid differs from userId, the switch is saved on the family
                // relation. Otherwise it goes to the user's own config.
                if (UserConfigMMKV.user?.uid != aty.userId) {
                    params["familyUserId"] = familyUserUid
                    params["mainUserId"] = user.uid
                    postRequest(
                        "/family/updateFmRelation", params, false, false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    ).toParser(object : ResultBodyParser<Any>() {}).await()
                } else {
                    params["createUserUid"] = user.uid
                    // Falls back to the signed-in uid when the activity has no userId.
                    params["uid"] = familyUserUid ?: user.uid
                    postRequest(
                        "/user/config/update", params, false, false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    ).toParser(object : ResultBodyParser<Any>() {}).await()
                }
            } else {
                JiAiFSeriesNetworkService.setFallAlertSwitch(if (isEnable) 1 else 0, isFamily)
                // The sensitivity row is enabled or dimmed only after the switch call succeeds.
                fallSensitiveUIChange(isEnable)
            }
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    /**
     * Keeps the row visible but at half opacity and not clickable while the fall alert is off.
     */
    private fun fallSensitiveUIChange(isEnable: Boolean) {
        fallSensitiveLayout.isEnabled = isEnable
        fallSensitiveLayout.alpha = if (isEnable) 1F else 0.5F
    }

    /**
     * Maps an alert's string resource id to the server's switch field name; the fall alert is not
     * among the cases.
     */
    private fun getParamsName(name: Int): String {
        return when (name) {
            R.string.hr_alert -> "heartSwitch"
            R.string.temperature_alert -> "twSwitch"
            R.string.spo2h_alert -> "spo2Switch"
            R.string.blood_pressure_alert -> "bpSwitch"
            R.string.fence_alert -> "fenceSwitch"
            else -> ""
        }
    }
}
