/*
 * Runs the screen where the account holder either unbinds a family member's watch or swaps it for
 * a new one, both confirmed by an SMS code sent to the holder's phone. The phone, user id and
 * current IMEI come from the hosting UserWatchInfoActivity, while the mode and the new watch's
 * IMEI come from the fragment arguments. The get-code button sends the SMS and starts a 60-second
 * countdown. The next-step button then runs either the unbind call or the change call inside
 * rxLifeScope with a progress dialog, and on success opens the matching result page. The typed
 * code is read only when a request is built.
 */
package com.mellabex.health.module.device

import androidx.lifecycle.rxLifeScope

import com.zenlenix.jkit.toMD5
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.deleteRequest
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast

import kotlinx.android.synthetic.main.fragment_user_watch_unbind.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

/**
 * 用户名下的手表解绑 Fragment
 */
class UserWatchUnbindFragment : CommonFragment() {

    /**
     * The cast throws if supportActivity is not a UserWatchInfoActivity; lazy defers it to first
     * use.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }
    /**
     * A missing bundle or key yields 0, which takes the unbind path, because only
     * ACTION_CHANGE_DEVICE (13000) selects the change path.
     */
    internal val action by lazy { arguments?.getInt("arg1") ?: 0 }
    /**
     * IMEI of the replacement watch; when it is absent, the lookups are sent with an empty uuid.
     */
    private val newImei by lazy { arguments?.getString("arg2") ?: "" }

    override fun setViewLayout() = R.layout.fragment_user_watch_unbind

    override fun initialize() {
        // 手机号不可编辑
        phoneInput.setText(aty.phone)
        // The field is disabled and dimmed so the SMS code always goes to the account phone taken
        // from the activity.
        phoneInput.isEnabled = false
        phoneInput.alpha = 0.5f
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { aty.onBackPressedSupport() }
        getAuthCode.setOnClickListener { startGetAuthCodeCountDownJob() }
        nextStep.setOnClickListener {
            rxLifeScope.execute({
                // Any action other than 13000, including the default 0, unbinds.
                if (action != ACTION_CHANGE_DEVICE) {
                    // A false server result shows the failure toast; an exception from await ends
                    // the block before either branch runs.
                    if (!unbindOldWatch()) {
                        showErrorToast(R.string.unbind_failure)
                    } else {
                        // 手表解绑成功，跳转到解绑成功页面
                        start(UserWatchResultFragment.unbindSuccess())
                    }
                } else {
                    if (!changeWatch()) {
                        showErrorToast(R.string.change_fail)
                    } else {
                        // 更换手表成功，跳转到下一步提示更换成功页面
                        start(UserWatchResultFragment.changeSuccess())
                    }
                }
            }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
        }
    }

    /**
     * 解绑旧手表
     */
    internal suspend fun unbindOldWatch(): Boolean {
        // The binding is identified by user id and current IMEI, and the phone plus the typed SMS
        // code authorise it.
        val params = hashMapOf<String, Any?>().apply {
            put("uid", aty.userId)
            put("imei", aty.imei)
            put("phone", aty.phone)
            put("code", authCodeInput.text.toString())
        }
        // await throws on a failed request instead of returning false.
        return deleteRequest("/user/device/removeMatchForFamily", params)
            .toParser(object : ResultBodyDataParser<Boolean>() {})
            .await()
    }

    /**
     * 更换手表
     */
    internal suspend fun changeWatch(): Boolean {
        // 获取设备信息
        val deviceModelInfo = getRequest("/device/getInfoByUuid", hashMapOf("uuid" to newImei))
            .toParser(object : ResultBodyDataParser<DeviceModelInfo>() {})
            .tryAwait()
        // tryAwait yields null on any request failure, so a network error is also reported as an
        // unsupported device.
        if (deviceModelInfo == null) {
            showCenterToast(R.string.no_support_device)
            return false
        }
        // The second lookup maps the model's alias to the platform device record, which supplies
        // protocol, product, type, name and duid.
        val device = getRequest("/client/device/by/alias", hashMapOf("deviceAlias" to deviceModelInfo.deviceAlias))
            .toParser(object : ResultBodyDataParser<PlatformSupportDevice>() {})
            .tryAwait()
        if (device == null) {
            showCenterToast(R.string.no_support_device)
            return false
        }
        // The returned imei is overwritten so that newImei and the MD5 uuid come from the new
        // watch, while "imei" stays the old watch from the activity.
        device.imei = newImei
        val params = hashMapOf<String, Any?>().apply {
            put("protocolMode", device.protocolMode)
            // Uses deviceAlias and falls back to alias when it is null.
            put("alias", device.deviceAlias ?: device.alias)
            put("product", device.product)
            put("type", device.type)
            put("country", HttpKit.getCurrentCountry())
            put("lang", HttpKit.getCurrentLanguage())
            put("name", device.name)
            put("imei", aty.imei)
            put("deviceDuid", device.deviceDuid)
            put("uid", aty.userId)
            // uuid is the MD5 of the new IMEI.
            put("uuid", device.imei?.toMD5())
            put("serverFlag", 2) // 固定值
            put("newImei", device.imei)
            // A family member's watch is changed with the SMS code, as it is unbound.
            put("phone", aty.phone)
            put("code", authCodeInput.text.toString())
        }
        // Posted to the same path as the unbind call, with the new device's fields added; the
        // parsed Boolean is the success flag.
        return postRequest(
            "/user/device/removeMatchForFamily", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyDataParser<Boolean>() {}).await()
    }

    /**
     * 绑定新手表
     */
    private suspend fun bindNewWatch(): Boolean {
        // Same two lookups as changeWatch, with the same null handling.
        val deviceModelInfo = getRequest("/device/getInfoByUuid", hashMapOf("uuid" to newImei))
            .toParser(object : ResultBodyDataParser<DeviceModelInfo>() {})
            .tryAwait()
        if (deviceModelInfo == null) {
            showCenterToast(R.string.no_support_device)
            return false
        }
        val device = getRequest("/client/device/by/alias", hashMapOf("deviceAlias" to deviceModelInfo.deviceAlias))
            .toParser(object : ResultBodyDataParser<PlatformSupportDevice>() {})
            .tryAwait()
        if (device == null) {
            showCenterToast(R.string.no_support_device)
            return false
        }
        device.imei = newImei
        val params = hashMapOf<String, Any?>().apply {
            put("protocolMode", device.protocolMode)
            put("alias", device.deviceAlias ?: device.alias)
            put("product", device.product)
            put("type", device.type)
            put("country", HttpKit.getCurrentCountry())
            put("lang", HttpKit.getCurrentLanguage())
            put("name", device.name)
            // Here both imei and uuid come from the new watch, and no old IMEI or SMS code is
            // sent.
            put("imei", device.imei)
            put("deviceDuid", device.deviceDuid)
            put("uid", aty.userId)
            put("uuid", device.imei?.toMD5())
            put("serverFlag", 2) // 固定值
        }
        // The response data is parsed as Any and discarded, so the method returns true whenever
        // await completes without throwing.
        postRequest(
            "/user/device/match", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyParser<Any>() {}).await()
        return true
    }

    /**
     * Holds the send-and-countdown job so that repeated taps can be ignored while it runs.
     */
    private var authCodeGetJob: Job? = null

    /**
     * 开始获取验证码倒计时
     */
    private fun startGetAuthCodeCountDownJob() {
        // A tap while the send is pending or the countdown is running does nothing.
        if (authCodeGetJob?.isRunning() == true) return
        authCodeGetJob?.safeCancel()
        authCodeGetJob = rxLifeScope.execute({
            val params = hashMapOf<String, Any?>().apply {
                put("phone", aty.phone)
                put("userId", aty.userId)
            }
            val sendResult = postRequest(
                "/family/sendSmsCode/unbind", params, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<Boolean>() {}).await()
            // Closed here so the loading dialog does not stay up through the countdown; the end
            // callback closes it again when the block finishes.
            dismissProgressDialog()
            // On false the job ends at once, so the button text is unchanged and the next tap can
            // send again.
            if (!sendResult) {
                showErrorToast(R.string.tip_auth_code_send_fail)
                return@execute
            }
            showSuccessToast(R.string.tip_auth_code_send_success)

            // 倒计时
            for (second in 0 until 60) {
                // Counts down from 60 to 1: at second 0 it shows "60s…", and at second 59 it shows
                // "1s…", each for one second.
                getAuthCode.text = "${60 - second}s" + R.string.auth_code_get_count_down.forString()
                delay(1000L)
            }
            // After the loop the job ends, so isRunning no longer blocks a new request.
            getAuthCode.setText(R.string.get_auth_code)
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * ACTION_CHANGE_DEVICE is compared with the "arg1" argument to choose between changing and
     * unbinding.
     */
    companion object {
        // 更换手表
        const val ACTION_CHANGE_DEVICE = 13000
    }
}
