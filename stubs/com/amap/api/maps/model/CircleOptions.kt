// Stands in for AMap's CircleOptions (com.amap.api.maps.model): what a new circle starts with.
package com.amap.api.maps.model

import android.graphics.Color

class CircleOptions {
    internal var centre = LatLng(0.0, 0.0)
    internal var metres = 0.0
    internal var fill = Color.TRANSPARENT
    /**
     * There is no strokeColor setter, unlike AMap's, so every circle's edge stays black.
     */
    internal var stroke = Color.BLACK
    internal var strokePx = 10f

    fun center(center: LatLng): CircleOptions {
        centre = center
        return this
    }

    /** Radius in metres. */
    fun radius(radius: Double): CircleOptions {
        metres = radius
        return this
    }

    // For callers that pass a whole number of metres.
    fun radius(radius: Int) = radius(radius.toDouble())

    fun fillColor(color: Int): CircleOptions {
        fill = color
        return this
    }

    fun strokeWidth(width: Float): CircleOptions {
        strokePx = width
        return this
    }
}
