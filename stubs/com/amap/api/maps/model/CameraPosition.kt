// Stands in for AMap's CameraPosition (com.amap.api.maps.model): where the map looks and how close.
package com.amap.api.maps.model

/**
 * Unlike AMap's, it has no tilt or bearing, and callers can't read its zoom.
 */
class CameraPosition internal constructor(val target: LatLng, internal val zoom: Float)
