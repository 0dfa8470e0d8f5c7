// Stands in for AMap's Projection (com.amap.api.maps): turns points into screen pixels of the plain map.
package com.amap.api.maps

import android.graphics.Point
import com.amap.api.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

/**
 * AMap's projection also turns screen pixels back into points; this one goes only from points to
 * pixels.
 */
class Projection internal constructor(private val map: AMap) {
    fun toScreenLocation(latLng: LatLng): Point {
        val p = map.toScreen(latLng)
        return Point(p.x.roundToInt(), p.y.roundToInt())
    }
}

/** Web Mercator: a point as fractions (0..1) of the world's width and height, and back. */
internal object Mercator {
    private const val MAX_LATITUDE = 85.05112878

    fun x(longitude: Double) = (longitude + 180.0) / 360.0

    fun y(latitude: Double): Double {
        val s = sin(Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)))
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }

    fun longitude(x: Double) = x * 360.0 - 180.0

    fun latitude(y: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * y))))
}
