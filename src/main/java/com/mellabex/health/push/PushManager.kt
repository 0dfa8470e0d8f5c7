/*
 * Registers the device with TPush, with other push channels enabled, and on success binds the
 * stored user's uid as the push account. Binding can also be called on its own, and
 * unbindTokenOfUser clears every bound account. The outcomes of registering and binding reach
 * callbacks that only log them. Nothing here retries a failure.
 */
package com.mellabex.health.push

import com.zenlenix.jkit.LogKit
import com.mellabex.health.common.CommonApp
import com.mellabex.health.mmkv.UserConfigMMKV
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager

object PushManager {
    fun initializePush() {
        XGPushConfig.enableOtherPush(CommonApp.obtain(), true);
        XGPushManager.registerPush(CommonApp.obtain(), object : XGIOperateCallback {
            override fun onSuccess(data: Any?, flag: Int) {
                LogKit.d("TPush", "注册成功，设备token为：" + data);
                // Binding is attempted only after registration succeeds; a failed registration
                // leaves the account unbound.
                bindPushTokenToUserId();
            }

            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                LogKit.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
    }

    fun bindPushTokenToUserId() {
        // With no stored user or an empty uid this returns silently, so binding needs a later call
        // once a user exists.
        val user = UserConfigMMKV.getUser() ?: return
        if (user.uid.length == 0) return
        val accounts: ArrayList<XGPushManager.AccountInfo> = ArrayList();
        // The uid is sent as a single account of type UNKNOWN.
        accounts.add(XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.value, user.uid))
        XGPushManager.upsertAccounts(
            CommonApp.obtain(), accounts,
            object : XGIOperateCallback {
                override fun onSuccess(data: Any?, flag: Int) {
                    LogKit.d("TPush", "绑定用户id成功");
                }

                override fun onFail(data: Any?, errCode: Int, msg: String?) {
                    LogKit.d("TPush", "绑定失败，错误码：" + errCode + ",错误信息：" + msg);
                }
            });
    }

    fun unbindTokenOfUser() {
        XGPushManager.clearAccounts(CommonApp.obtain())
    }
}
