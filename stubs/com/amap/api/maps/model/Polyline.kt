// Stands in for AMap's Polyline (com.amap.api.maps.model): a line through points on the plain map.
package com.amap.api.maps.model

class Polyline internal constructor(options: PolylineOptions) {
    internal val points = options.points.toList()
    internal val zIndex = options.z
    internal val width = options.widthPx
    internal val color = options.colour
}
