// Stands in for AMap's CameraUpdateFactory (com.amap.api.maps): the camera changes the code asks for.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.min

/**
 * AMap's factory also offers zoomIn, zoomOut, newLatLngZoom, newCameraPosition and tilt and
 * bearing changes; only these exist here.
 */
object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { camera, _, _ -> CameraPosition(latLng, camera.zoom) }

    @JvmStatic
    fun changeLatLng(latLng: LatLng) = newLatLng(latLng)

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { camera, _, _ -> CameraPosition(camera.target, zoom) }

    @JvmStatic
    fun zoomBy(amount: Float) = CameraUpdate { camera, _, _ -> CameraPosition(camera.target, camera.zoom + amount) }

    /** Centres the box and takes the closest zoom that shows it whole inside [padding] pixels. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { _, width, height ->
        val west = Mercator.x(bounds.southwest.longitude)
        val east = Mercator.x(bounds.northeast.longitude)
        val north = Mercator.y(bounds.northeast.latitude)
        val south = Mercator.y(bounds.southwest.latitude)
        val target = LatLng(Mercator.latitude((north + south) / 2), Mercator.longitude((west + east) / 2))
        val spanX = abs(east - west) * AMap.TILE_PX
        val spanY = abs(south - north) * AMap.TILE_PX
        val room = min(
            if (spanX > 0) maxOf(width - 2 * padding, 1) / spanX else Double.MAX_VALUE,
            if (spanY > 0) maxOf(height - 2 * padding, 1) / spanY else Double.MAX_VALUE
        )
        CameraPosition(target, if (room == Double.MAX_VALUE) AMap.MAX_ZOOM else log2(room).toFloat())
    }
}
