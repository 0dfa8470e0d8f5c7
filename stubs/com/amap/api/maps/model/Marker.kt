// Stands in for AMap's Marker (com.amap.api.maps.model): a point with an icon on the plain map.
package com.amap.api.maps.model

import android.graphics.Point
import com.amap.api.maps.AMap

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    internal val icon = options.descriptor
    internal val anchorU = options.anchorU
    internal val anchorV = options.anchorV
    private var latLng = options.latLng ?: LatLng(0.0, 0.0)
    // Set by setPositionByPixels: the marker then stays at this screen pixel while the map moves
    // under it, and its position is the point under that pixel.
    internal var pixel: Point? = null
        private set

    var position: LatLng
        get() = pixel?.let { map.fromScreen(it.x.toFloat(), it.y.toFloat()) } ?: latLng
        set(value) {
            pixel = null
            latLng = value
            map.redraw()
        }

    fun setPositionByPixels(x: Int, y: Int) {
        pixel = Point(x, y)
        map.redraw()
    }

    /** Draws this marker above all the others. */
    fun setToTop() {
        map.raise(this)
    }
}
