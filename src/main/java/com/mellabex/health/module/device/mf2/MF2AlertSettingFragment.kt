/*
 * Shows a watch's six alert switches and its fall-sensitivity picker, with their starting state
 * read from the host UserWatchInfoActivity's alertConfig and mf2Setting. doExtra copies those
 * settings into the shared alertList that the adapter displays, and bindEvent routes each toggle.
 * The fall switch is sent as a command through MF2NetworkService and is rolled back if the command
 * fails. The other switches post a config update, to one endpoint or another depending on whether
 * the logged-in user owns the watch. The picker sends a level from 1 to 10 and updates the cached
 * setting and label only after the send succeeds.
 */
package com.mellabex.health.module.device.mf2

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.ToastKit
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
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MF2AlertSettingFragment : CommonFragment() {
    private lateinit var adapter: AlertReminderAdapter

    /**
     * The cast throws ClassCastException if this fragment is hosted by any other activity.
     */
    internal val aty by lazy { supportActivity as UserWatchInfoActivity }

    private val familyUserUid by lazy {
        aty.userId
    }

    /**
     * Holds 1 to 10, so picker index i stands for level i + 1, the same value sent at
     * setFallAlertSensitive.
     */
    val sensitivityList = arrayListOf<Int>().apply {
        for (i in 0..9) {
            add(i + 1)
        }
    }


    /**
     * doExtra sets these entries by position 0 to 5, so changing the order or count means changing
     * doExtra as well.
     */
    private val alertList = mutableListOf<AlertSwitchConfig>(
        AlertSwitchConfig(R.string.hr_alert, false),
        AlertSwitchConfig(R.string.temperature_alert, false),
        AlertSwitchConfig(R.string.spo2h_alert, false),
        AlertSwitchConfig(R.string.blood_pressure_alert, false),
        AlertSwitchConfig(R.string.fence_alert, false),
        AlertSwitchConfig(R.string.fall_alert, false)
    )

    override fun setViewLayout() = R.layout.fragment_alert_reminder

    override fun initialize() {
        setAppBarTitle(R.string.alert_reminder)
        adapter = AlertReminderAdapter(supportActivity, alertList)
        requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).addPaddingItemDecoration()

        // Falls back to level 1 when the activity has no mf2Setting yet.
        requireView().findViewById<TextView>(R.id.level).text =
            (aty.mf2Setting?.fallSensitive ?: 1).toString()
        requireView().findViewById<View>(R.id.fallLevelDesc).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.fallSensitiveLayout).visibility = View.VISIBLE
        // The picker is tappable only while fallDown is exactly 1; a null setting leaves it
        // disabled and drawn at half alpha.
        requireView().findViewById<FrameLayout>(R.id.fallSensitiveLayout).isEnabled =
            aty.mf2Setting?.fallDown == 1
        requireView().findViewById<FrameLayout>(R.id.fallSensitiveLayout).alpha =
            if (aty.mf2Setting?.fallDown == 1) 1F else 0.5F


    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        // The fall alert is a device command through MF2NetworkService; every other switch goes
        // through updateAlertSetting.
        adapter.onToggleChanged = { item, isEnable ->
            if (item.name == R.string.fall_alert) {
                rxLifeScope.launch {
                    // The picker is enabled or disabled before the request. The cached fallDown is
                    // written only after setFallAlert succeeds.
                    requireView().findViewById<FrameLayout>(R.id.fallSensitiveLayout).isEnabled = isEnable
                    requireView().findViewById<FrameLayout>(R.id.fallSensitiveLayout).alpha =
                        if (isEnable) 1F else 0.5F
                    // The device command takes 1 for on and 0 for off.
                    if (MF2NetworkService.setFallAlert(if (isEnable) 1 else 0)) {
                        aty.mf2Setting?.fallDown = if (isEnable) 1 else 0
                    } else {
                        // The command failed: the switch and the picker go back to the previous state.
                        requireView().findViewById<FrameLayout>(R.id.fallSensitiveLayout).isEnabled = !isEnable
                        requireView().findViewById<FrameLayout>(R.id.fallSensitiveLayout).alpha =
                            if (!isEnable) 1F else 0.5F
                        // Puts the item's flag back and redraws just that row, so the switch shows
                        // the old state again.
                        item.isEnable = !isEnable
                        adapter.notifyItemChanged(alertList.indexOf(item))
                    }
                }
            } else {
                updateAlertSetting(item.name, isEnable)
            }
        }

        // Opens a frameless list dialog of the levels 1 to 10; the chosen row index comes back to
        // the callback.
        requireView().findViewById<View>(R.id.fallSensitiveLayout).setOnClickListener {
            val dialog = ListDialogFragment(
                sensitivityList,
                { index: Int ->
                    rxLifeScope.execute({
                        // Index 0 sends 1 and index 9 sends 10. On failure a toast is shown and
                        // neither the cached level nor the label changes.
                        if (!MF2NetworkService.setFallAlertSensitive(index + 1)) {
                            ToastKit.show(R.string.set_failed)
                            return@execute
                        }
                        aty.mf2Setting?.fallSensitive = index + 1

                        // sensitivityList[index] equals index + 1, so the label matches the level
                        // that was just stored.
                        requireView().findViewById<TextView>(R.id.level).text =
                            sensitivityList[index].toString()
                    }, null, {
                        showProgressDialog(R.string.operating)
                    }, {
                        dismissProgressDialog()
                    })
                }
            ) { it.toString() }
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, javaClass.simpleName)
        }
    }

    override fun doExtra() {
        // A switch is on only when its field is exactly 1; a null alertConfig or mf2Setting leaves
        // that switch off.
        alertList[0].isEnable = (aty.alertConfig?.heartSwitch == 1)
        alertList[1].isEnable = (aty.alertConfig?.twSwitch == 1)
        alertList[2].isEnable = (aty.alertConfig?.spo2Switch == 1)
        alertList[3].isEnable = (aty.alertConfig?.bpSwitch == 1)
        alertList[4].isEnable = (aty.alertConfig?.fenceSwitch == 1)
        alertList[5].isEnable = (aty.mf2Setting?.fallDown == 1)
    }

    private fun updateAlertSetting(name: Int, isEnable: Boolean, isFamily: Boolean = false) {
        // With no logged-in user, nothing is sent and no progress dialog is shown.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            val map = hashMapOf<String, Any?>()
            // The key comes from getParamsName, and the value is 1 for on or 0 for off.
            map[getParamsName(name)] = if (isEnable) 1 else 0
            // The watch belongs to another family member: update the family relation instead
            if (UserConfigMMKV.user?.uid != aty.userId) {
                map["familyUserId"] = familyUserUid
                map["mainUserId"] = user.uid
                // Posts to the family-relation endpoint with the watch user's id and the logged-in
                // user's id. The cache mode reads the cached response when the network request
                // fails. await suspends until the parsed body arrives.
                postRequest(
                    "/family/updateFmRelation", map, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
            } else {
                map["createUserUid"] = user.uid
                // Falls back to the logged-in user's own uid when aty.userId is null.
                map["uid"] = familyUserUid ?: user.uid
                postRequest(
                    "/user/config/update", map, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
            }
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })

    }

    /**
     * Maps a switch's label resource id to the server field it controls; these are the same field
     * names doExtra reads from alertConfig.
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
