/*
 * Hosts one UserWatchInfoFragment in a container layout and keeps the watch state as public
 * fields: the target user id, IMEI, phone, setting objects for several device models, model info,
 * alert config, and a fixed settings menu for each model. On start, initialize reads the IMEI from
 * the "arg2" extra and then loads the fragment. userId is resolved lazily from "arg1" or from the
 * stored user. The class never assigns the phone, setting, model or alert fields itself, so they
 * keep their defaults unless other code sets them.
 */
package com.mellabex.health.module.device

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.AlertConfig
import com.mellabex.health.entity.DeviceFunction
import com.mellabex.health.entity.DeviceFunctionGroup
import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.entity.L18DeviceSetting
import com.mellabex.health.entity.MF2DeviceSetting
import com.mellabex.health.entity.MF3DeviceSetting
import com.mellabex.health.mmkv.UserConfigMMKV

class UserWatchInfoActivity : CommonActivity(){
    // Falls back to the logged-in user when no user id is passed in
    val userId by lazy { intent.getStringExtra("arg1") ?: UserConfigMMKV.user?.uid }
    /**
     * Stays empty until initialize runs, and stays empty if the "arg2" extra is missing.
     */
    var imei :String = ""
    var phone = ""
    /**
     * These five fields start null and nothing in this class assigns them, so any reader must
     * handle null.
     */
    var mf2Setting : MF2DeviceSetting? = null
    var m3Setting : MF3DeviceSetting? = null
    var modelInfo :  DeviceModelInfo? = null
    var l18Setting : L18DeviceSetting? = null
    var alertConfig : AlertConfig? = null
    /**
     * This menu has a single group with ids 0 to 5. Each entry is a two-argument DeviceFunction
     * with no third flag.
     */
    val mf3FunList = mutableListOf(
        DeviceFunctionGroup(0L,R.string.setting, listOf(
            DeviceFunction(0L,R.string.alert_reminder),
            DeviceFunction(1L,R.string.locate_setting),
            DeviceFunction(2L,R.string.hr_measure_alert_setting),
            DeviceFunction(3L,R.string.spo2h_measure_alert_setting),
            DeviceFunction(4L,R.string.fence_setting),
            DeviceFunction(5L,R.string.remind_take_medicine_set),
        ))
    )
    /**
     * Same entries and ids as mf3FunList, but built as a separate list with its own objects, so
     * changing one menu leaves the other untouched.
     */
    val i10FunList = mutableListOf(
        DeviceFunctionGroup(0L,R.string.setting, listOf(
            DeviceFunction(0L,R.string.alert_reminder),
            DeviceFunction(1L,R.string.locate_setting),
            DeviceFunction(2L,R.string.hr_measure_alert_setting),
            DeviceFunction(3L,R.string.spo2h_measure_alert_setting),
            DeviceFunction(4L,R.string.fence_setting),
            DeviceFunction(5L,R.string.remind_take_medicine_set),
        ))
    )
    /**
     * Uses the same tens scheme as mf2FunList: 0-3, 10-19 and 20-21 per group. Only the address
     * book entry sets hasToggle = true, and the two entries in the last group pass false as a
     * third positional argument.
     */
    val l18FunList = mutableListOf(
        DeviceFunctionGroup(0L,R.string.routine_function, listOf(
            DeviceFunction(0L,R.string.alert_reminder),
            DeviceFunction(1L,R.string.alarm_settings),
            DeviceFunction(2L,R.string.address_book,hasToggle = true),
            DeviceFunction(3L,R.string.event_memo),
        )),
        DeviceFunctionGroup(1L,R.string.setting, listOf(
            DeviceFunction(10L,R.string.check_foot_print),
            DeviceFunction(11L,R.string.locate_setting),
            DeviceFunction(12L,R.string.temperature_menu),
            DeviceFunction(13L,R.string.spo2h_alert_setting),
            DeviceFunction(14L,R.string.hr_and_bp_frequency),
            DeviceFunction(15L,R.string.atrial_fibrillation_measure_setting),
            DeviceFunction(16L,R.string.sleep_time),
            DeviceFunction(17L,R.string.sos_help),
            DeviceFunction(18L,R.string.fence_setting),
            DeviceFunction(19L,R.string.remind_take_medicine_set),
        )),
        DeviceFunctionGroup(2L,R.string.other, listOf(
            DeviceFunction(20L,R.string.restart_device,false),
            DeviceFunction(21L,R.string.remote_shut_down,false),
        ))
    )
    /**
     * Ids follow the group index times ten (0-1, 11-14, 20-26, 30-33), keeping them unique across
     * the whole list.
     */
    val mf2FunList = mutableListOf(
        DeviceFunctionGroup(0L,R.string.notifications_and_reminders, listOf(
            DeviceFunction(0L,R.string.alert_setting),
            DeviceFunction(1L,R.string.alarm_settings),
        )),
        DeviceFunctionGroup(1L,R.string.routine_function, listOf(
            DeviceFunction(11L,R.string.check_foot_print),
            DeviceFunction(12L,R.string.fence_setting),
            DeviceFunction(13L,R.string.address_book),
            DeviceFunction(14L,R.string.sos_help),
        )),
        DeviceFunctionGroup(2L,R.string.setting, listOf(
            DeviceFunction(20L,R.string.data_upload_interval_setting),
            DeviceFunction(21L,R.string.locate_setting),
            DeviceFunction(22L,R.string.temp_measure_alert_setting),
            DeviceFunction(23L,R.string.hr_measure_alert_setting),
            DeviceFunction(24L,R.string.spo2h_measure_alert_setting),
            DeviceFunction(25L,R.string.ppg_measure_setting),
            DeviceFunction(26L,R.string.hrv_measure_setting),
        )),
        DeviceFunctionGroup(3L,R.string.other, listOf(
            DeviceFunction(30L,R.string.find_device,false),
            DeviceFunction(31L,R.string.restart,false),
            DeviceFunction(32L,R.string.factory_reset,false),
            DeviceFunction(33L,R.string.remote_shut_down,false),
        ))
    )
    /**
     * The returned layout must contain R.id.fragmentContainer, since initialize loads the fragment
     * into that id.
     */
    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    /**
     * The IMEI is assigned before the fragment is loaded, so the value is already in place when
     * the fragment is created.
     */
    override fun initialize() {
        imei = intent.getStringExtra("arg2") ?: ""
        loadRootFragment(R.id.fragmentContainer,UserWatchInfoFragment())
    }

}
