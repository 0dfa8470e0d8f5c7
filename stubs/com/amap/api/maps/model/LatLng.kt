// Stands in for AMap's LatLng (com.amap.api.maps.model): a geographic point in degrees.
package com.amap.api.maps.model

/**
 * AMap's LatLng clamps latitude to ±90 and wraps longitude into -180..180; this one keeps the
 * numbers as given.
 */
data class LatLng(val latitude: Double, val longitude: Double)
