// Stands in for AMap's MyLocationStyle (com.amap.api.maps.model): how the map shows the phone's own
// position.
package com.amap.api.maps.model

import android.graphics.Color

class MyLocationStyle {
    internal var stroke = Color.argb(180, 3, 145, 255)
    internal var fill = Color.argb(40, 3, 145, 255)
    // 0 only shows the position; any other type also moves the camera to it when it arrives.
    internal var type = 1
    internal var icon: BitmapDescriptor? = null

    fun strokeColor(color: Int): MyLocationStyle {
        stroke = color
        return this
    }

    fun radiusFillColor(color: Int): MyLocationStyle {
        fill = color
        return this
    }

    fun myLocationType(type: Int): MyLocationStyle {
        this.type = type
        return this
    }

    fun myLocationIcon(icon: BitmapDescriptor): MyLocationStyle {
        this.icon = icon
        return this
    }
}
