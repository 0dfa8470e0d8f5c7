/*
 * Runs device binding as a suspending block: it checks the model alias and form input, fetches the
 * platform device for that alias, sets the activity's IMEI on it and calls connectWatch, then
 * opens the bind-success screen or toasts a failure.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.R
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.module.device.UserWatchResultFragment
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.showCenterToast
import kotlinx.coroutines.CoroutineScope
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class DeviceBindAction(private val fragment: WearerInfoSetFragment) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val deviceAlias = fragment.aty.modelInfo?.deviceAlias
    if (deviceAlias.isNullOrEmpty()) {
      showCenterToast(R.string.no_support_device)
      return
    }
    if (!fragment.checkInputContent()) {
      return
    }
    // Uses the network, falling back to cache when the request fails.
    val device = getRequest("/client/device/by/alias", hashMapOf("deviceAlias" to deviceAlias), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
      .toParser<PlatformSupportDevice>(object : ResultBodyDataParser<PlatformSupportDevice>() {}).await()
    // Set before connectWatch, which receives this device.
    device.imei = fragment.aty.imei
    if (fragment.connectWatch(device)) {
      fragment.start(UserWatchResultFragment.bindSuccess())
    } else {
      showCenterToast(R.string.bind_failure)
    }
  }
}
