/*
 * Sends text that StringKit.isPhone accepts to editOrAddSosContact and ignores any other text.
 */
package com.mellabex.health.module.bind

import android.text.Editable
import com.zenlenix.jkit.StringKit

class SosNewContactInputHandler(private val fragment: WearerInfoSetFragment) : (Editable) -> Unit {
  override fun invoke(it: Editable) {
    if (!StringKit.isPhone(it.toString())) {
      return
    }
    // itemCount is one past the last index, for example 3 when three numbers exist.
    fragment.editOrAddSosContact(it.toString(), fragment.sosNumAdapter.itemCount)
  }
}
