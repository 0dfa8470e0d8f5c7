// Part of the stand-in for AMap's location (com.amap.api.location): where the position comes from.
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * The phone's position as this stand-in sees it, read anew each time:
 * the system property `health.location` ("lat,lng" in degrees) when it is set, else Android's last
 * known GPS fix. Without a location permission the answer is error 12; with neither source (or a
 * setting that is not "lat,lng") it is error 8.
 */
internal object HeldPosition {
    const val SETTING = "health.location"

    /** The last good position answered in this process. */
    var last: AMapLocation? = null
        private set

    fun read(context: Context): AMapLocation {
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return failure(12)
        val fix = System.getProperty(SETTING)?.let { setting ->
            val parts = setting.split(',').map { it.trim().toDoubleOrNull() }
            val lat = parts.getOrNull(0)
            val lng = parts.getOrNull(1)
            if (parts.size != 2 || lat == null || lng == null) return failure(8)
            AMapLocation(SETTING).apply {
                latitude = lat
                longitude = lng
                time = System.currentTimeMillis()
            }
        } ?: (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { AMapLocation(it) }
        ?: return failure(8)
        last = fix
        return fix
    }

    private fun failure(code: Int) = AMapLocation("none").apply { errorCode = code }
}
