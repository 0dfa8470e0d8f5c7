/*
 * Shows five health alert switches for a watch user in a list and sends each toggle to the server.
 * The starting switch states come from the host UserWatchInfoActivity's alertConfig, where a value
 * of 1 means on. The activity's userId names the account whose settings change. When a switch
 * flips, the adapter callback builds a request whose key comes from the alert's string resource.
 * The endpoint depends on whether that userId matches the logged-in user.
 */
package com.mellabex.health.module.device.mf3

import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.AlertSwitchConfig
import com.mellabex.health.entity.User
import com.mellabex.health.module.device.AlertReminderAdapter
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import kotlinx.android.synthetic.main.fragment_alert_reminder.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MF3AlertSettingFragment : CommonFragment() {

    private val aty by lazy { supportActivity as UserWatchInfoActivity }
    private val familyUserUid by lazy { aty.userId }
    private lateinit var adapter: AlertReminderAdapter
    /**
     * Order matters because doExtra writes the config switches by index, so entry 0 must stay
     * heart rate and entry 4 must stay fence.
     */
    private val alertList = mutableListOf(
        AlertSwitchConfig(R.string.hr_alert, false),
        AlertSwitchConfig(R.string.temperature_alert, false),
        AlertSwitchConfig(R.string.spo2h_alert, false),
        AlertSwitchConfig(R.string.blood_pressure_alert, false),
        AlertSwitchConfig(R.string.fence_alert, false),
    )

    override fun initialize() {
        setAppBarTitle(R.string.alert_reminder)

        adapter = AlertReminderAdapter(supportActivity, alertList)
        alertRecyclerView.adapter = adapter
        alertRecyclerView.addPaddingItemDecoration()

        // The shared alert layout includes a fall sensitivity section, which this screen hides.
        fallSensitiveLayout.visibility = View.GONE
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // item.name holds the string resource id, which getParamsName later turns into the request
        // key.
        adapter.onToggleChanged = { item, isChecked ->
            updateAlertSetting(item.name, isChecked, familyUserUid.isNullOrEmpty().not())
        }
    }

    override fun doExtra() {
        // A null alertConfig, or any value other than 1, leaves the switch off.
        alertList[0].isEnable = (aty.alertConfig?.heartSwitch == 1)
        alertList[1].isEnable = (aty.alertConfig?.twSwitch == 1)
        alertList[2].isEnable = (aty.alertConfig?.spo2Switch == 1)
        alertList[3].isEnable = (aty.alertConfig?.bpSwitch == 1)
        alertList[4].isEnable = (aty.alertConfig?.fenceSwitch == 1)
    }

    /**
     * 开启关闭警报设置
     */
    private fun updateAlertSetting(@StringRes nameRes: Int, isEnable: Boolean, isFamily: Boolean = false) {
        // Nothing is sent when no user is logged in; the progress dialog is shown before the
        // request and dismissed after it.
        UserConfigMMKV.user?.also { user: User ->
            execute(rxLifeScope, {
                HashMap<String, Any?>().apply {
                    // Enabling sends 1 and disabling sends 0, so turning off the temperature alert
                    // sends twSwitch = 0.
                    this[getParamsName(nameRes)] = if (isEnable) 1 else 0
                    // Comparing the logged-in uid with userId picks the endpoint: a different
                    // uid updates the family relation, while an equal one updates the user's own
                    // config.
                    if (UserConfigMMKV.user?.uid != aty.userId) {
                        this["familyUserId"] = familyUserUid
                        this["mainUserId"] = user.uid
                        postRequest("/family/updateFmRelation", this, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .toParser(object : ResultBodyParser<Any>() {}).await()
                    } else {
                        this["createUserUid"] = user.uid
                        // Falls back to the logged-in uid when the activity has no userId.
                        this["uid"] = familyUserUid ?: user.uid
                        postRequest("/user/config/update", this, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .toParser(object : ResultBodyParser<Any>() {}).await()
                    }
                }
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * Maps each alert label resource in alertList to its server field name, the same names doExtra
     * reads from alertConfig.
     */
    private fun getParamsName(@StringRes nameRes: Int): String {
        return when(nameRes) {
            R.string.hr_alert -> "heartSwitch"
            R.string.temperature_alert -> "twSwitch"
            R.string.spo2h_alert -> "spo2Switch"
            R.string.blood_pressure_alert -> "bpSwitch"
            R.string.fence_alert -> "fenceSwitch"
            else -> ""
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_alert_reminder
    }
}
