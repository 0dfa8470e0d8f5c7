/*
 * Deletes the SOS number at one position by posting the remaining numbers to the user config
 * endpoint, then updating the local list and adapter; the trailing lambdas show and dismiss the
 * progress dialog.
 */
package com.mellabex.health.module.bind

import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class SosDeleteAction(private val fragment: WearerInfoSetFragment, private val position: Int) : () -> Unit {
  override fun invoke() {
    fragment.rxLifeScope.execute({
      val item = fragment.sosNumAdapter.getItem(position)
      // Works on a copy, and remove drops only the first equal entry.
      val remaining = fragment.sosList.toMutableList().apply { remove(item) }
      // The remaining numbers are sent comma-separated, without the list brackets
      postRequest("/user/config/update", hashMapOf("uid" to fragment.aty.userId, "sos" to remaining.toString().trim('[', ']')), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
        .toParser(EditSosContactResultParser()).await()
      showCenterToast(R.string.delete_sos_success)
      fragment.sosList.remove(item)
      fragment.sosNumAdapter.setData(fragment.sosList)
    }, null, {
      fragment.showProgressDialog(R.string.operating)
    }, {
      fragment.dismissProgressDialog()
    })
  }
}
