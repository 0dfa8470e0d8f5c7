/*
 * Function object that dismisses the fragment's progress dialog when invoked.
 */
package com.mellabex.health.module.bind

class DeviceBindHideProgress(private val fragment: WearerInfoSetFragment) : () -> Unit {
  override fun invoke() {
    fragment.dismissProgressDialog()
  }
}
