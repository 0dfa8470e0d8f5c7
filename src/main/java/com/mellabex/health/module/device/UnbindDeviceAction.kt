/*
 * Unbinds the watch shown in the host activity. If the viewed user is not the logged-in user, it
 * only opens UserWatchUnbindFragment. Otherwise it sends a delete request with the logged-in uid
 * and the activity's imei, and after the request succeeds it opens the unbind-success result page.
 */
package com.mellabex.health.module.device

import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.deleteRequest
import com.mellabex.health.network.execute
import rxhttp.toParser

/**用户信息页-解绑当前绑定的手表
 */
class UnbindDeviceAction(private val fragment: UserWatchInfoFragment) : () -> Unit {

    override fun invoke() {
        // 非本人的手表走单独的解绑页面
        if (fragment.aty.userId != UserConfigMMKV.user?.uid) {
            fragment.start(UserWatchUnbindFragment())
            return
        }
        // The request runs with a progress dialog that is shown on start and dismissed at the end.
        fragment.rxLifeScope.execute({
            val param = hashMapOf<String, Any?>().apply {
                put("uid", UserConfigMMKV.user?.uid)
                put("imei", fragment.aty.imei)
            }
            deleteRequest("/user/device/removeMatch", param, false)
                .toParser(UnbindDeviceParser()).await()
            fragment.start(
                UserWatchResultFragment.unbindSuccess()
            )
        }, null, {
            fragment.showProgressDialog(R.string.operating)
        }, {
            fragment.dismissProgressDialog()
        })
    }

}
