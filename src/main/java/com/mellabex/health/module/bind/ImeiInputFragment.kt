/*
 * Lets the user type or scan a device ID and then starts binding that watch to an account.
 * BindWatchActivity holds the shared state: imei, modelInfo and userId. When Next is pressed, the
 * typed ID is written to imei and checked against the server's bind state. The device model is
 * then fetched into modelInfo, and the flow either binds the watch to the signed-in user or moves
 * on to WearerInfoSetFragment. A scan only fills the input field, so the user still has to press
 * Next.
 */
package com.mellabex.health.module.bind

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.toMD5
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.constants.Constants
import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.entity.WatchStatus
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.UserWatchResultFragment
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.scan.ScanQRCodeActivity
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class ImeiInputFragment : CommonFragment() {

    /**
     * This cast throws if the fragment is hosted by any other activity, so every later step can
     * count on the activity's shared fields being there.
     */
    private val aty: BindWatchActivity by lazy { supportActivity as BindWatchActivity }

    override fun initialize() {
        setAppBarTitle(R.string.bind_watch)
        // Prefills the field from the activity's stored ID, so a value entered earlier shows again
        // when the user returns to this page.
        requireView().findViewById<EditText>(R.id.deviceImei).setText(aty.imei)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.aboutFindDeviceId).setOnClickListener {
            ShowWebActivity.showHowToFindImei(supportActivity)
        }

        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {

            rxLifeScope.execute({
                 // The typed text replaces the activity's ID before any check, so later fragments
                 // read the same value; a null Editable keeps the previous ID.
                 aty.imei = requireView().findViewById<EditText>(R.id.deviceImei).text?.toString() ?: aty.imei
                if (aty.imei.isEmpty()) {
                    showCenterToast(R.string.plz_input_device_id)
                    return@execute
                }

                // 首先判断输入的ID 是否是已经被绑定过
                val watchStatus: WatchStatus? = getRequest(
                    "/user/device/by/imei", hashMapOf("imei" to aty.imei), false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyDataParser<WatchStatus>() {})
                    .async(this)
                    .tryAwait()
                // A state of 1 stops the flow as already bound, and any other state continues. A
                // failed lookup makes tryAwait return null, and null is treated the same as not
                // bound.
                if (watchStatus?.state == 1) {
                    showErrorToast(R.string.tip_device_binded)
                } else {

                    // 拿到设备ID之后,先拿到设备信息， 然后校验是否支持，
                    aty.modelInfo = getRequest(
                        "/device/getInfoByUuid", hashMapOf("uuid" to aty.imei), false, false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    )
                        .toParser(object : ResultBodyDataParser<DeviceModelInfo>() {})
                        .await()

                    // 接下来，判断是否是绑定自己，还是绑定亲友
                    if (aty.userId == UserConfigMMKV.user?.uid && !UserConfigMMKV.user?.phone.isNullOrEmpty()) {
                        // 绑定自己
                        bindWatchSelf()
                    } else {
                        // 绑定亲友
                        start(WearerInfoSetFragment())
                    }
                }
            }, null, {
                // Shows the progress dialog around the request block; the last lambda dismisses
                // it.
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }

        // 二维码绑定
        requireView().findViewById<View>(R.id.bindWatchByScan).setOnClickListener {
            val intent = Intent(supportActivity, ScanQRCodeActivity::class.java)
            // The user ID goes to the scanner under "arg1", and the scanned ID comes back under
            // the same key in the result handler below.
            intent.putExtra("arg1", aty.userId)
            scanActivityLauncher.launch(intent)
        }
    }

    private fun bindWatchSelf() {
        rxLifeScope.execute({
            // The alias comes from the modelInfo fetched on Next; a missing or empty alias counts
            // as an unsupported device.
            val deviceAlias = aty.modelInfo?.deviceAlias
            if (deviceAlias.isNullOrEmpty()) {
                showCenterToast(R.string.no_support_device)
            } else {
                val watch = getRequest(
                    "/client/device/by/alias", hashMapOf("deviceAlias" to deviceAlias), false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyDataParser<PlatformSupportDevice>() {})
                    .await()
                // Overwrites the looked-up device's IMEI with the entered ID, so the match
                // request's imei and uuid both come from what the user typed.
                watch.imei = aty.imei

                // The alias is deviceAlias when it is present and alias otherwise. The uuid is the
                // MD5 of the IMEI, and it stays null if the IMEI is null.
                val result = postRequest(
                    "/user/device/match", hashMapOf(
                        "country" to HttpKit.currentCountry,
                        "lang" to HttpKit.currentLanguage,
                        "imei" to watch.imei,
                        "name" to watch.name,
                        "deviceDuid" to watch.deviceDuid,
                        "protocolMode" to watch.protocolMode,
                        "product" to watch.product,
                        "alias" to (watch.deviceAlias ?: watch.alias),
                        "type" to watch.type,
                        "serverFlag" to 2,
                        "uid" to UserConfigMMKV.user?.uid,
                        "uuid" to watch.imei?.toMD5()
                    ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(ConnectWatchResultParser())
                    .await()
                // A refused match shows the server's message and stays on this page.
                if (result.code != Constants.Network.SUCCESS) {
                    // When the server sends no message, the local bind-failure text is shown
                    // instead.
                    showErrorToast(result.msg ?: forString(R.string.bind_failure))
                    return@execute
                }

                // Only a success code reaches this point, and it opens the bind-success result
                // page.
                start(UserWatchResultFragment.bindSuccess())
            }
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_imei_input
    }


    /**
     * Registered in a property initializer, so it exists before the fragment starts, as the
     * Activity Result API requires.
     */
    private val scanActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A cancelled or failed scan leaves the input field as it was.
        if (it.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }

        val imei = it.data?.getStringExtra("arg1")
        if (imei.isNullOrEmpty()) {
            return@registerForActivityResult
        }
        // Only the field is updated here; the activity's imei changes when Next is pressed.
        requireView().findViewById<EditText>(R.id.deviceImei).setText(imei)
    }
}
