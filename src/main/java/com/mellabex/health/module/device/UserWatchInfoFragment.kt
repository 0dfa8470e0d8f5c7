/*
 * Shows the watch page for the signed-in user or for one family member. It covers account details,
 * the device model, the latest location and an expandable settings menu that depends on the
 * product. doExtra runs three loads in a fixed order, and each writes shared state into the
 * hosting activity: the device number, model info, alert config and one settings object per
 * product. It also writes the device number into static fields on the per-product network
 * services. After the first load succeeds, onSupportVisible repeats the loads. Menu taps go to
 * settings pages or to device commands that need confirming. Throughout, comparing the activity's
 * userId with the signed-in uid decides whether this is your own watch or someone else's.
 */
package com.mellabex.health.module.device

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.SimpleItemAnimator
import com.amap.api.services.core.LatLonPoint
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.toMD5
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.AlertConfig
import com.mellabex.health.entity.DeviceFunction
import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.entity.L18DeviceSetting
import com.mellabex.health.entity.MF2DeviceSetting
import com.mellabex.health.entity.MF3DeviceSetting
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.entity.RelativeDetail
import com.mellabex.health.entity.User
import com.mellabex.health.image.ImageKit
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.l18mf5.FSeriesMemoListFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesAlarmClockListFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesAlertSettingFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesAtrialFibrillationSettingFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesContactFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesNetworkService
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesSOSFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesSleepTimeFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesUploadHrAndBPSettingFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesUploadLocationSettingFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesUploadSpo2hSettingFragment
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesUploadTempSettingFragment
import com.mellabex.health.module.device.mf2.MF2AlarmListFragment
import com.mellabex.health.module.device.mf2.MF2AlertSettingFragment
import com.mellabex.health.module.device.mf2.MF2ContactFragment
import com.mellabex.health.module.device.mf2.MF2FootPrintMapFragment
import com.mellabex.health.module.device.mf2.MF2HRVSetFragment
import com.mellabex.health.module.device.mf2.MF2HrSetFragment
import com.mellabex.health.module.device.mf2.MF2LocationSetFragment
import com.mellabex.health.module.device.mf2.MF2NetworkService
import com.mellabex.health.module.device.mf2.MF2PPGSetFragment
import com.mellabex.health.module.device.mf2.MF2SOSSetFragment
import com.mellabex.health.module.device.mf2.MF2Spo2hSetFragment
import com.mellabex.health.module.device.mf2.MF2TempSetFragment
import com.mellabex.health.module.device.mf2.MF2UploadSetFragment
import com.mellabex.health.module.device.mf3.MF3AlertSettingFragment
import com.mellabex.health.module.device.mf3.MF3HrSetFragment
import com.mellabex.health.module.device.mf3.MF3LocationSetFragment
import com.mellabex.health.module.device.mf3.MF3NetworkService
import com.mellabex.health.module.device.mf3.MF3Spo2hSetFragment
import com.mellabex.health.module.fence.FenceSettingActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.mine.UserInfoActivity
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.execute
import com.mellabex.health.network.getData
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postForData
import com.mellabex.health.network.toResultData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getAddressDesc
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_user_watch_info.*
import rxhttp.tryAwait

/**
 * The hosting UserWatchInfoActivity holds the state this page reads and writes. Every own-or-other
 * decision here compares that activity's userId with UserConfigMMKV's current uid.
 */
class UserWatchInfoFragment : CommonFragment() {
    /**
     * The cast assumes this fragment is only ever hosted by UserWatchInfoActivity. Any other host
     * throws ClassCastException on first access.
     */
    internal val aty: UserWatchInfoActivity by lazy {
        supportActivity as UserWatchInfoActivity
    }

    /**
     * Becomes true only when doExtra's whole block completes. It decides whether the success view
     * is shown and whether onSupportVisible refreshes anything.
     */
    private var isLoaded = false
    private lateinit var loadSir: LoadService<Any>
    /**
     * Starts as an empty adapter so that doExtra's groupCount check builds the real adapter on the
     * first successful load.
     */
    private lateinit var watchFunAdapter: DeviceFunctionAdapter

    /**
     * Receives the scanned device number in the "arg1" extra. Cancelled results and missing or
     * empty numbers end the callback without any request.
     */
    internal val changeWatchLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != Activity.RESULT_OK) {
                return@registerForActivityResult
            }
            val deviceImei =
                it.data?.getStringExtra("arg1")
                    ?: return@registerForActivityResult
            if (deviceImei.isEmpty()) {
                return@registerForActivityResult
            }
            //改绑他人的设备，转到解绑页处理
            if (aty.userId != UserConfigMMKV.user?.uid) {
                UserWatchUnbindFragment().apply {
                    arguments = bundleOf(
                        "arg1" to 13000,
                        "arg2" to deviceImei
                    )
                }.also { start(it) }
                return@registerForActivityResult
            }
            //改绑自己的设备
            rxLifeScope.execute(
                block = {
                    ChangeWatchTask(this@UserWatchInfoFragment, deviceImei)()
                },
                onError = null,
                onFinally = ChangeWatchDismissProgress(this),
                onStart = ChangeWatchShowProgress(this)
            )
        }

    override fun setViewLayout(): Int {
        return R.layout.fragment_user_watch_info
    }

    override fun initialize() {
        // For another member the title is set later in loadUserInfo, formatted with that member's
        // nickname.
        if (aty.userId == UserConfigMMKV.user?.uid) {
            setAppBarTitle(R.string.my_health_watch)
        }
        // Placeholder only. doExtra replaces it once the product's menu list is known.
        watchFunAdapter = DeviceFunctionAdapter(ArrayList())
        // LoadSir wraps nestedScrollView, so the loading, error and success states replace that
        // view's content.
        loadSir = LoadSir.getDefault().register(nestedScrollView)
        // The delete action in the app bar is offered only when viewing someone else's watch.
        appBarRightText.isVisible = aty.userId != UserConfigMMKV.user?.uid
        appBarRightText.setTextColor(forColor(R.color.label_error))
        appBarRightText.setText(R.string.delete)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            aty.onBackPressedSupport()
        }
        appBarRightText.setOnClickListener {
            // A failed request shows its toast, and the page stays open.
            newAlertDialog(R.string.confirm_delete_family, UnbindFamilyAction(this))
        }
        nickNameLayout.setOnClickListener {
            // The input dialog is prefilled with the nickname currently shown, and the entered
            // text goes to RelationTextAction.
            newInputDialog(
                R.string.edit_nickname,
                R.string.input_nickname_here,
                RelationTextAction(this),
                defContent = nickName.text?.toString()
            )
        }
        relationLayout.setOnClickListener {
            // Your own relation always reads as the "self" text set in loadUserInfo, so editing it
            // is refused with a toast.
            if (UserConfigMMKV.user?.uid == aty.userId) {
                showCenterToast(R.string.can_not_edit_self_relation)
            } else {
                // The relations come from the server's dictionary; the picked one is saved with the
                // current nickname.
                rxLifeScope.execute {
                    NickNameDictAction(this@UserWatchInfoFragment)()
                }
            }
        }
        userInfoEntrance.setOnClickListener {
            // UserInfoActivity receives the viewed member's id in "arg1".
            val intent = Intent(supportActivity, UserInfoActivity::class.java)
            intent.putExtra("arg1", aty.userId)
            startActivity(intent)
        }
        watchInfoLayout.setOnClickListener {
            start(UserWatchDetailFragment())
        }
        changeWatch.setOnClickListener {
            // The scanner asks for the camera permission itself.
            newAlertDialog(R.string.confirm_change_health_watch, ScanQrAction(this))
        }
        unbindWatch.setOnClickListener {
            // A family member's watch is unbound with an SMS code on its own page.
            newAlertDialog(R.string.sure_to_unbind_device, UnbindDeviceAction(this))
        }
    }

    /**
     * The loads must run in this order. loadUserInfo may fill aty.imei, which both device lookups
     * send as uuid, and the model's product must be known before the menu list is chosen. Any
     * exception skips straight to onError and leaves isLoaded false.
     */
    override fun doExtra() {
        rxLifeScope.execute(
            block = {
                aty.userId ?: run { throw Exception() }
                //加载用户账号信息
                loadUserInfo()
                //加载设备信息
                loadDeviceModelInfo()
                //加载个人设置相关信息
                loadDeviceSettingInfo()
                //加载设备功能菜单
                val product = aty.modelInfo?.product?.uppercase()
                Log.d("UserWatchInfo", "产品类型: " + product)

                val funList = when (aty.modelInfo?.product?.uppercase()) {
                    "IBEN-L18" -> aty.l18FunList
                    "IBEN-MF2" -> aty.mf2FunList
                    "IBEN-A1000" -> aty.mf3FunList
                    "GUANXIN-I10" -> aty.i10FunList
                    else -> ArrayList()
                }
                if (watchFunAdapter.groupCount <= 0) {
                    // Passing null restores no saved expansion state, and expandAll below then
                    // opens every group.
                    val expMgr = RecyclerViewExpandableItemManager(null)
                    watchFunAdapter = DeviceFunctionAdapter(funList)
                    // The RecyclerView is given the wrapped adapter. watchFunAdapter stays the
                    // object used for the click callbacks and for notifyItemChanged in
                    // loadDeviceSettingInfo.
                    watchFunRecyclerView.adapter = expMgr.createWrappedAdapter(watchFunAdapter)
                    (watchFunRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
                        false
                    expMgr.attachRecyclerView(watchFunRecyclerView)
                    expMgr.expandAll()
                    //适配器点击事件
                    setAdapterItemClick()
                }
                isLoaded = true
            },
            onError = {
                loadSir.showCallback(ListErrorCallback::class.java)
            },
            onFinally = {
                if (isLoaded) {
                    loadSir.showSuccess()
                }
            },
            onStart = {
                loadSir.showCallback(ListLoadingCallback::class.java)
            }
        )
    }

    /**
     * Refreshes the texts and settings each time the page becomes visible again, for example after
     * returning from a settings page. It does nothing until the first full load has succeeded, and
     * it never rebuilds the menu adapter.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (!isLoaded) {
            return
        }
        rxLifeScope.launch {
            loadUserInfo()
            loadDeviceModelInfo()
            loadDeviceSettingInfo()
        }
    }

    /**
     * Calls /family/getFmBasic for the pair of signed-in uid and viewed uid. The same JSON string
     * is then mapped onto three entity types: RelativeDetail, User and AlertConfig.
     */
    private suspend fun loadUserInfo() {
        val userInfoStr = getData<String>(
            "/family/getFmBasic",
            hashMapOf(
                "mainUserId" to UserConfigMMKV.user?.uid,
                "familyUserId" to aty.userId
            )
        )
        // The device number is taken from this response only when the activity does not already
        // have one. A null imei becomes an empty string.
        if (aty.imei.isEmpty()) {
            aty.imei = JsonKit.getInstance()
                .fromJson(userInfoStr, RelativeDetail::class.java).imei ?: ""
        }
        val family: User = JsonKit.getInstance().fromJson(userInfoStr, User::class.java)
        // For another member, this response supplies the initial alert config.
        // loadDeviceSettingInfo later overwrites just its threshold fields.
        if (aty.userId != UserConfigMMKV.user?.uid) {
            aty.alertConfig = JsonKit.getInstance()
                .fromJson(userInfoStr, AlertConfig::class.java)
        }
        nickName.text = family.nickName
        relation.text =
            if (family.uid == UserConfigMMKV.user?.uid) {
                forString(R.string.self)
            } else {
                family.relation
            }
        fmNickName.text = family.fmNickName
        // When both email and phone are present, the phone line wins because it is written second.
        // With neither, the text keeps whatever the layout set.
        if (family.email != null) {
            phone.text = "${forString(R.string.email)}: ${family.email}"
        }
        if (family.phone != null) {
            phone.text = "${forString(R.string.phone_num)}: ${family.phone}"
        }
        // Stored as an empty string rather than null when the member has no phone.
        aty.phone = family.phone ?: ""
        if (aty.userId != UserConfigMMKV.user?.uid) {
            val title = forString(R.string.format_someone_watch)
                .format(family.nickName)
            setAppBarTitle(title)
        }
    }

    private suspend fun loadDeviceModelInfo() {
        // The model info is looked up by device number and kept on the activity. doExtra and the
        // click routing read its product code from there.
        aty.modelInfo = getData<DeviceModelInfo>(
            "/device/getInfoByUuid",
            hashMapOf("uuid" to aty.imei)
        )
        ImageKit.with(this)
            .load(aty.modelInfo?.picturePath)
            .into(watchImg)
        watchName.text = aty.modelInfo?.deviceName
        watchType.text =
            forString(R.string.device_model) + ": " + aty.modelInfo?.deviceModel
        watchImei.text = forString(R.string.device_no) + ": " + aty.imei
        realTimeStatus.text = aty.modelInfo?.onlineStr
    }

    private suspend fun loadDeviceSettingInfo() {
        // Reads the live device state. Its coordinates are reverse-geocoded with a radius of 200,
        // and a missing latitude or longitude becomes -1.0.
        val deviceInfoData = getData<DeviceInfoData>(
            "/device/getByUuid",
            hashMapOf("uuid" to aty.imei)
        )
        val addressReverse = getAddressDesc(
            supportActivity,
            LatLonPoint(
                deviceInfoData.lat ?: -1.0,
                deviceInfoData.lon ?: -1.0
            ),
            200F
        )
        // A null geocode result, or an empty formatted address, falls back to the unknown-location
        // text.
        var address = addressReverse?.regeocodeAddress?.formatAddress
        address = if (address.isNullOrEmpty()) {
            forString(R.string.unknown_location)
        } else {
            address
        }
        latestLocation.text =
            forString(R.string.latest_location) + ": " + address
        latestTime.text =
            forString(R.string.update_time) + ": " + deviceInfoData.updateTime
        // The same /user/config/query JSON is parsed below as the alert thresholds and as each
        // product's settings object.
        val alertConfigStr = getData<String>(
            "/user/config/query",
            hashMapOf("uid" to aty.userId)
        )
        val config = JsonKit.getInstance().fromJson(alertConfigStr, AlertConfig::class.java)
        //查看他人时只同步提醒阈值
        if (UserConfigMMKV.user?.uid == aty.userId) {
            aty.alertConfig = config
        } else {
            aty.alertConfig?.heartMin = config.heartMin
            aty.alertConfig?.heartMax = config.heartMax
            aty.alertConfig?.spo2Min = config.spo2Min
            aty.alertConfig?.twMin = config.twMin
            aty.alertConfig?.twMax = config.twMax
        }
        //M3设置接口
        aty.m3Setting = JsonKit.getInstance().fromJson(alertConfigStr, MF3DeviceSetting::class.java)
        aty.m3Setting?.apply {
            electric = deviceInfoData.electric
            lat = deviceInfoData.lat ?: -1.0
            lon = deviceInfoData.lon ?: -1.0
            imei = deviceInfoData.imei
            phl = deviceInfoData.phl
            sos = deviceInfoData.sos
            updateTime = deviceInfoData.updateTime
        }
        //M3控制
        MF3NetworkService.tempImei = aty.m3Setting?.imei ?: ""
        //L18设置接口
        aty.l18Setting =
            JsonKit.getInstance().fromJson(alertConfigStr, L18DeviceSetting::class.java)
        aty.l18Setting?.apply {
            electric = deviceInfoData.electric
            lat = deviceInfoData.lat ?: -1.0
            lon = deviceInfoData.lon ?: -1.0
            imei = deviceInfoData.imei
            phl = deviceInfoData.phl
            sos = deviceInfoData.sos
            updateTime = deviceInfoData.updateTime
        }
        JiAiFSeriesNetworkService.imei = aty.l18Setting?.imei ?: ""
        //更新是否白名单状态
        aty.l18FunList[0].children[2].apply {
            toggleState = aty.l18Setting?.white == 1
        }
        // Rebinds that row of the adapter so the switch shows the state just set.
        watchFunAdapter.notifyItemChanged(3)
        aty.mf2Setting =
            JsonKit.getInstance().fromJson(alertConfigStr, MF2DeviceSetting::class.java)
        aty.mf2Setting?.apply {
            electric = deviceInfoData.electric
            lat = deviceInfoData.lat ?: -1.0
            lon = deviceInfoData.lon ?: -1.0
            imei = deviceInfoData.imei
            phl = deviceInfoData.phl
            sos = deviceInfoData.sos
            updateTime = deviceInfoData.updateTime
        }
        MF2NetworkService.imei = aty.mf2Setting?.imei ?: ""
    }

    /**
     * 适配器子项点击事件监听
     */
    private fun setAdapterItemClick() {
        // The toggle always sends the whitelist command through the F-series service, whatever
        // product is shown (only the L18 list has a toggle).
        watchFunAdapter.onToggleChanged = { _: DeviceFunction, isChecked: Boolean ->
            rxLifeScope.execute(
                block = {
                    SetWhiteSwitchTask(isChecked)()
                },
                onError = null,
                onFinally = SetWhiteSwitchDismissProgress(this),
                onStart = SetWhiteSwitchShowProgress(this)
            )
        }
        // Routing looks up the tapped child's nameRes rather than relying on its position, so
        // reordering entries keeps each target. The product code picks the same list that doExtra
        // bound. I10 menus share the MF3 routing, and any other product ignores taps.
        watchFunAdapter.onItemClickBlock = { groupIndex: Int, childIndex: Int ->
            when (aty.modelInfo?.product?.uppercase()) {
                "IBEN-L18" -> toL18Setting(
                    aty.l18FunList[groupIndex].children[childIndex].nameRes
                )
                "IBEN-MF2" -> toMF2Setting(
                    aty.mf2FunList[groupIndex].children[childIndex].nameRes
                )
                "IBEN-A1000" -> toMF3Setting(
                    aty.mf3FunList[groupIndex].children[childIndex].nameRes
                )
                "GUANXIN-I10" -> toMF3Setting(
                    aty.i10FunList[groupIndex].children[childIndex].nameRes
                )
            }
        }
    }

    /**
     * L18二层菜单点击事件监听
     * @param title 二层条目资源ID
     */
    private fun toL18Setting(@StringRes title: Int) {
        // Titles with no branch below are ignored.
        when (title) {
            //报警提醒
            R.string.alert_reminder -> {
                start(JiAiFSeriesAlertSettingFragment())
            }
            //定位设置
            R.string.locate_setting -> {
                start(JiAiFSeriesUploadLocationSettingFragment())
            }
            //体温设置
            R.string.temperature_menu -> {
                start(JiAiFSeriesUploadTempSettingFragment())
            }
            //心率血压设置
            R.string.hr_and_bp_frequency -> {
                start(JiAiFSeriesUploadHrAndBPSettingFragment())
            }
            //血氧设置
            R.string.spo2h_alert_setting -> {
                start(JiAiFSeriesUploadSpo2hSettingFragment())
            }
            //Afib设置
            R.string.atrial_fibrillation_measure_setting -> {
                start(JiAiFSeriesAtrialFibrillationSettingFragment())
            }
            //围栏设置
            R.string.fence_setting -> {
                // With no member id the tap does nothing. Otherwise the fence page gets the id in
                // "arg1".
                aty.userId?.let {
                    startActivity(
                        Intent(supportActivity, FenceSettingActivity::class.java).apply {
                            putExtra("arg1", it)
                        }
                    )
                } ?: return
            }
            //查看足迹
            R.string.check_foot_print -> {
                // Shares the footprint map with the MF2 menu, titled by the viewed member's name.
                start(footPrintMap())
            }
            //地址簿
            R.string.address_book -> {
                start(JiAiFSeriesContactFragment())
            }
            //SOS求助
            R.string.sos_help -> {
                start(JiAiFSeriesSOSFragment())
            }
            R.string.alarm_settings -> {
                start(JiAiFSeriesAlarmClockListFragment())
            }
            R.string.event_memo -> {
                start(FSeriesMemoListFragment())
            }
            R.string.sleep_time -> {
                start(JiAiFSeriesSleepTimeFragment())
            }
            R.string.remind_take_medicine_set -> {
                ShowWebActivity.showUseMedAlert(supportActivity)
            }
            R.string.restart_device -> {
                // Device commands are sent only after confirmation.
                newAlertDialog("确认下发【重启设备】指令吗", {
                    // The command runs with progress shown in onStart and hidden in onFinally.
                    // Errors get no handler of their own here.
                    rxLifeScope.execute(
                        block = {
                            L18RestartTask()()
                        },
                        onError = null,
                        onFinally = L18RestartDismissProgress(this),
                        onStart = L18RestartShowProgress(this)
                    )
                })
            }
            R.string.remote_shut_down -> {
                // Unlike the restart task, the shutdown task is given this fragment.
                newAlertDialog("确认下发【远程关机】指令吗", {
                    rxLifeScope.execute(
                        block = {
                            L18ShutdownTask(this@UserWatchInfoFragment)()
                        },
                        onError = null,
                        onFinally = L18ShutdownDismissProgress(this),
                        onStart = L18ShutdownShowProgress(this)
                    )
                })
            }
        }
    }

    /**
     * MF2二层菜单点击事件监听
     * @param title 二层条目资源ID
     */
    private fun toMF2Setting(@StringRes title: Int) {
        // The MF2 list uses alert_setting for its alert page, so an entry titled alert_reminder
        // would match no branch here. Unmatched titles do nothing.
        when (title) {
            //报警提醒 //通过此处进入IBEN-MF2的报警提醒页
            R.string.alert_setting -> {
                start(MF2AlertSettingFragment())
            }
            //围栏设置
            R.string.fence_setting -> {
                aty.userId?.let {
                    startActivity(
                        Intent(supportActivity, FenceSettingActivity::class.java).apply {
                            putExtra("arg1", it)
                        }
                    )
                } ?: return
            }
            //定位设置
            R.string.locate_setting -> {
                start(MF2LocationSetFragment())
            }
            //数据上传间隔
            R.string.data_upload_interval_setting -> {
                start(MF2UploadSetFragment())
            }
            //温度设置
            R.string.temp_measure_alert_setting -> {
                start(MF2TempSetFragment())
            }
            //血氧设置
            R.string.spo2h_measure_alert_setting -> {
                start(MF2Spo2hSetFragment())
            }
            //心率设置
            R.string.hr_measure_alert_setting -> {
                start(MF2HrSetFragment())
            }
            //hrv设置
            R.string.hrv_measure_setting -> {
                start(MF2HRVSetFragment())
            }
            //ppg设置
            R.string.ppg_measure_setting -> {
                start(MF2PPGSetFragment())
            }
            //SOS求助
            R.string.sos_help -> {
                start(MF2SOSSetFragment())
            }
            //重启
            R.string.restart -> {
                // Same pattern as the other MF2 commands: confirm first, then send.
                newAlertDialog("确认下发【重启】指令吗", {
                    rxLifeScope.execute(
                        block = {
                            MF2RestartTask()()
                        },
                        onError = null,
                        onFinally = MF2Setting3DismissProgress(this),
                        onStart = MF2RestartShowProgress(this)
                    )
                })
            }
            //远程关机
            R.string.remote_shut_down -> {
                newAlertDialog("确认下发【远程关机】指令吗", {
                    // The shutdown and factory reset commands are called directly as suspend
                    // functions inside the block, not through task objects.
                    rxLifeScope.execute(
                        block = {
                            sendRemoteShutdown()
                        },
                        onError = null,
                        onFinally = MF2Setting5DismissProgress(this),
                        onStart = MF2Setting5ShowProgress(this)
                    )
                })
            }
            //恢复出厂设置
            R.string.factory_reset -> {
                newAlertDialog("确认下发【恢复出厂设置】指令吗", {
                    rxLifeScope.execute(
                        block = {
                            sendResumeFactory()
                        },
                        onError = null,
                        onFinally = MF2Setting4DismissProgress(this),
                        onStart = MF2Setting4ShowProgress(this)
                    )
                })
            }
            //寻找设备
            R.string.find_device -> {
                newAlertDialog("确认下发【查找设备】指令吗", {
                    // Like the other MF2 commands, this starts only from the dialog's confirm
                    // action.
                    rxLifeScope.execute(
                        block = {
                            MF2FindDeviceTask()()
                        },
                        onError = null,
                        onFinally = MF2FindDismissProgress(this),
                        onStart = MF2FindShowProgress(this)
                    )
                })
            }
            //地址簿
            R.string.address_book -> {
                start(MF2ContactFragment())
            }
            //查看足迹
            R.string.check_foot_print -> {
                start(footPrintMap())
            }
            //闹钟设置
            R.string.alarm_settings -> {
                start(MF2AlarmListFragment())
            }
        }
    }

    /**
     * The footprint map of L18 and MF2, titled with the wearer's name unless it is your own watch.
     */
    private fun footPrintMap(): MF2FootPrintMapFragment {
        // For your own watch the name is null, so the map fragment receives null in "arg2".
        val name = nickName.text.toString().takeIf { aty.userId != UserConfigMMKV.user?.uid }
        // "arg3" carries the current device number, which loadUserInfo may have filled earlier.
        val args = bundleOf("arg2" to name, "arg3" to aty.imei)
        return MF2FootPrintMapFragment().apply { arguments = args }
    }

    /**
     * M3二层菜单点击事件监听
     * @param title 二层条目资源ID
     */
    private fun toMF3Setting(@StringRes title: Int) {
        // Serves both the A1000 and the I10 menus. Titles without a branch do nothing.
        when (title) {
            //报警提醒
            R.string.alert_reminder -> {
                start(MF3AlertSettingFragment())
            }
            //定位设置
            R.string.locate_setting -> {
                start(MF3LocationSetFragment())
            }
            //血氧设置
            R.string.spo2h_measure_alert_setting -> {
                start(MF3Spo2hSetFragment())
            }
            //心率设置
            R.string.hr_measure_alert_setting -> {
                start(MF3HrSetFragment())
            }
            //围栏设置
            R.string.fence_setting -> {
                aty.userId?.let {
                    startActivity(
                        Intent(supportActivity, FenceSettingActivity::class.java).apply {
                            putExtra("arg1", it)
                        }
                    )
                } ?: return
            }
            R.string.remind_take_medicine_set -> {
                ShowWebActivity.showUseMedAlert(supportActivity)
            }
        }
    }

    /**
     * Returns false, after showing a toast, when either lookup finds nothing. Otherwise it returns
     * the server's Boolean answer to the change request.
     */
    internal suspend fun changeBindWatch(newDeviceImei: String): Boolean {
        //获取新设备信息
        val deviceModelInfo = getRequest(
            "/device/getInfoByUuid",
            hashMapOf("uuid" to newDeviceImei)
        ).toResultData<DeviceModelInfo>().tryAwait()
        deviceModelInfo ?: run {
            showCenterToast(R.string.no_support_device)
            return false
        }
        // The model's deviceAlias selects the platform device record that supplies protocol mode,
        // product, type, name and deviceDuid.
        val device = getRequest(
            "/client/device/by/alias",
            hashMapOf("deviceAlias" to deviceModelInfo.deviceAlias)
        ).toResultData<PlatformSupportDevice>().tryAwait()
        device ?: run {
            showCenterToast(R.string.no_support_device)
            return false
        }
        // Setting the record's imei to the scanned number makes the uuid and newImei fields below
        // both come from that number.
        device.imei = newDeviceImei
        //通知后台绑定新的设备
        return postForData<Boolean>(
            "/user/device/changeMatch",
            hashMapOf<String, Any?>().apply {
                put("protocolMode", device.protocolMode)
                // deviceAlias is sent when present, with alias as the fallback when it is null.
                put("alias", device.deviceAlias ?: device.alias)
                put("product", device.product)
                put("type", device.type)
                put("country", HttpKit.getCurrentCountry())
                put("lang", HttpKit.getCurrentLanguage())
                put("name", device.name)
                // imei is the device currently bound, taken from the activity. newImei is the
                // scanned replacement, and uuid is the MD5 of that replacement.
                put("imei", aty.imei)
                put("deviceDuid", device.deviceDuid)
                put("uid", UserConfigMMKV.user?.uid)
                put("uuid", device.imei?.toMD5())
                put("serverFlag", 2)
                put("newImei", device.imei)
            }
        )
    }
}
