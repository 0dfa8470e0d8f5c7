/*
 * Resolves a user id and an optional IMEI from intent extras, finishes at once when no user id
 * resolves, and otherwise shows ImeiInputFragment in the fragment container.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.mmkv.UserConfigMMKV

class BindWatchActivity:CommonActivity() {
    // Falls back to the logged-in user when no user id is passed in
    val userId: String? by lazy {
        intent.getStringExtra("arg1") ?: UserConfigMMKV.user?.uid
    }

    var imei :String =""
    var modelInfo :DeviceModelInfo? =null

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

    override fun initialize() {
       // Keeps the empty default when "arg2" is absent.
       imei =       intent.getStringExtra("arg2")?:imei

        // The return stops the fragment from loading after finish().
        if (userId.isNullOrEmpty()) {
            finish()
            return
        }

        loadRootFragment(R.id.fragmentContainer, ImeiInputFragment())
    }

}
