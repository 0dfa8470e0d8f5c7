// Stands in for AMap's MarkerOptions (com.amap.api.maps.model): what a new marker starts with.
package com.amap.api.maps.model

class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var descriptor: BitmapDescriptor? = null
    // A marker's point is at the middle of its icon's bottom edge unless told otherwise.
    internal var anchorU = 0.5f
    internal var anchorV = 1f
    internal var isDraggable = false

    fun position(position: LatLng): MarkerOptions {
        latLng = position
        return this
    }

    fun icon(icon: BitmapDescriptor): MarkerOptions {
        descriptor = icon
        return this
    }

    fun anchor(u: Float, v: Float): MarkerOptions {
        anchorU = u
        anchorV = v
        return this
    }

    // Kept with the marker; this map moves no marker by dragging.
    fun draggable(draggable: Boolean): MarkerOptions {
        isDraggable = draggable
        return this
    }
}
