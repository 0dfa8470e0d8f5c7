/*
 * Click listener that calls the adapter's getAuthCode callback; nothing happens when it is null.
 */
package com.mellabex.health.module.bind

import android.view.View

class AuthCodeClickListener(private val adapter: WearerInfoSetFragment.WearerInfoAdapter) : View.OnClickListener {
  override fun onClick(view: View) {
    adapter.getAuthCode?.invoke()
  }
}
