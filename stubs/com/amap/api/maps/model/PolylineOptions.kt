// Stands in for AMap's PolylineOptions (com.amap.api.maps.model): what a new line starts with.
package com.amap.api.maps.model

import android.graphics.Color

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var z = 0f
    internal var widthPx = 10f
    internal var colour = Color.BLACK

    fun addAll(points: Iterable<LatLng>): PolylineOptions {
        this.points.addAll(points)
        return this
    }

    fun zIndex(zIndex: Float): PolylineOptions {
        z = zIndex
        return this
    }

    fun width(width: Float): PolylineOptions {
        widthPx = width
        return this
    }

    fun color(color: Int): PolylineOptions {
        colour = color
        return this
    }
}
