/*
 * Forwards edited text to editOrAddSosContact for this fixed row position, but only when
 * StringKit.isPhone accepts it; other input is dropped.
 */
package com.mellabex.health.module.bind

import android.text.Editable
import com.zenlenix.jkit.StringKit

class SosPhoneInputHandler(private val fragment: WearerInfoSetFragment, private val position: Int) : (Editable) -> Unit {
  override fun invoke(it: Editable) {
    if (!StringKit.isPhone(it.toString())) {
      return
    }
    fragment.editOrAddSosContact(it.toString(), position)
  }
}
