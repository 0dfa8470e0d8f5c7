/*
 * Holds app-wide settings as properties delegated to GlobalVar's configMMKV, each tied to one key
 * constant below with its default. lat and lng can be written only together, through
 * updateLocation. The Android id is looked up again only while its cached value is null or empty.
 */
package com.mellabex.health.mmkv

import android.content.Context
import com.zenlenix.jkit.PhoneKit
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.GlobalVar

/**
 * App相关配置读写MMKV
 */
object AppConfigMMKV {
    private const val HAS_AGREED_PROTOCOL = "has_agreed_protocol"
    private const val HAS_SHOWN_GUIDANCE = "has_shown_guidance"
    private const val CACHE_ANDROID_ID = "cache_android_id"
    private const val LANGUAGE = "using_language"
    private const val LAT = "location_lat"
    private const val LNG = "location_lng"
    private const val NOTIFICATION_TOGGLE = "notification_toggle"
    private const val GUIDE_FIRST_USE = "guide_first_use"

    var hasAgreedProtocol by GlobalVar.obtain().configMMKV.boolean(HAS_AGREED_PROTOCOL, false)
    var hasShowGuidance by GlobalVar.obtain().configMMKV.boolean(HAS_SHOWN_GUIDANCE, false)
    var hasShowFirstUseGuide by GlobalVar.obtain().configMMKV.boolean(GUIDE_FIRST_USE, false)
    /**
     * Reads return -1 until a language value has been stored.
     */
    var languageSetting by GlobalVar.obtain().configMMKV.int(LANGUAGE, -1)
    /**
     * Reads return -1.0 until updateLocation has stored a value, and the private setters keep lat
     * and lng from being written apart.
     */
    var lat by GlobalVar.obtain().configMMKV.double(LAT, -1.0)
        private set
    var lng by GlobalVar.obtain().configMMKV.double(LNG, -1.0)
        private set
    var notificationToggle by GlobalVar.obtain().configMMKV.boolean(NOTIFICATION_TOGGLE, true)

    private var cacheAndroidId by GlobalVar.obtain().configMMKV.string(CACHE_ANDROID_ID, null)

    fun updateLocation(lat: Double, lng: Double) {
        this.lat = lat
        this.lng = lng

    }

    fun getAndroidId(): String {
        // A null or empty cached id triggers a new lookup, so an empty result is not kept and is
        // retried on the next call.
        if (cacheAndroidId.isNullOrEmpty()) {
            cacheAndroidId = PhoneKit.androidId(CommonApp.obtain() as Context)
        }
        // Returns an empty string if the lookup left the cache null, so callers always get a
        // non-null value.
        return cacheAndroidId ?: ""
    }

}
