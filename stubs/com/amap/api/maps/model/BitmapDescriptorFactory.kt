// Stands in for AMap's BitmapDescriptorFactory (com.amap.api.maps.model): icons for markers and the
// my-location dot. The map view loads the resource when it draws.
package com.amap.api.maps.model

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resId: Int) = BitmapDescriptor(resId)
}
