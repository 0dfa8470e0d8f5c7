// Stands in for AMap's Circle (com.amap.api.maps.model): a circle of a radius in metres on the plain map.
package com.amap.api.maps.model

import com.amap.api.maps.AMap

/**
 * Unlike AMap's circle, only its centre can change once made.
 */
class Circle internal constructor(private val map: AMap, options: CircleOptions) {
    internal val radius = options.metres
    internal val fillColor = options.fill
    internal val strokeColor = options.stroke
    internal val strokeWidth = options.strokePx

    var center: LatLng = options.centre
        set(value) {
            field = value
            map.redraw()
        }
}
