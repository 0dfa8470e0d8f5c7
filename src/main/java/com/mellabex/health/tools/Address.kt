/*
 * Wraps the AMap callback-based reverse geocoding and one-shot location APIs as suspend functions,
 * resuming the suspended coroutine from inside the listener callback. getAddressDesc resumes with
 * the RegeocodeResult on success or throws IllegalStateException carrying the response code, while
 * getCurrentLocation starts a client configured for a single uncached fix. The Context extension
 * forms simply delegate to the top-level functions.
 */
package com.mellabex.health.tools

import android.content.Context

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * 基于经纬度获取对应的地址文字描述
 */
suspend fun getAddressDesc(
    context: Context, latLng: LatLonPoint, radius: Float
): RegeocodeResult = suspendCoroutine {
    // The listener is attached inside apply, before getFromLocationAsyn is called on the same
    // instance, so the query never starts without a callback in place.
    GeocodeSearch(context).apply {
        setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                // A success code with a null result is still treated as a failure, so callers
                // never receive null.
                if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null) {
                    it.resume(result)
                } else {
                    it.resumeWithException(IllegalStateException("Reverse geocode failed: $rCode"))
                }
            }

            // Only reverse queries are issued here, so the forward-geocode callback is left empty.
            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
        })
    }.getFromLocationAsyn(RegeocodeQuery(latLng, radius, "autonavi"))
}

/**
 * 获取当前位置坐标及地址描述信息
 */
suspend fun getCurrentLocation(context: Context) = suspendCoroutine<AMapLocation> {
    // Once-location with caching disabled asks the client for a single fresh fix instead of a
    // stored one.
    val clientOption = AMapLocationClientOption().apply {
        setOnceLocation(true)
        setOnceLocationLatest(true)
        setLocationCacheEnable(false)
    }
    AMapLocationClient(context).run {
        setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(amap: AMapLocation) {
                // The location object is passed on as received, so any error state it carries is
                // left to the caller to inspect.
                it.resume(amap)
            }
        })
        setLocationOption(clientOption)
        startLocation()
    }
}

/**
 * The extension compiles to a static method with the same JVM parameters as the top-level
 * function, so it needs a distinct JVM name to avoid a signature clash.
 */
@JvmName("getAddressDescOf")
suspend fun Context.getAddressDesc(latLng: LatLonPoint, radius: Float) = getAddressDesc(this, latLng, radius)

@JvmName("getCurrentLocationOf")
suspend fun Context.getCurrentLocation() = getCurrentLocation(this)
