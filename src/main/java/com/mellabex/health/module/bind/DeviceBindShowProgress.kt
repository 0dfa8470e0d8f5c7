/*
 * Function object that shows the fragment's progress dialog with the operating message when
 * invoked.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.R

class DeviceBindShowProgress(private val fragment: WearerInfoSetFragment) : () -> Unit {
  override fun invoke() {
    fragment.showProgressDialog(R.string.operating)
  }
}
