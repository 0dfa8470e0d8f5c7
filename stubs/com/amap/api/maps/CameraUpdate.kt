// Stands in for AMap's CameraUpdate (com.amap.api.maps): a change of the camera, applied by the map.
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition

/** [change] gets the current camera and the view's width and height in pixels. */
class CameraUpdate internal constructor(internal val change: (CameraPosition, Int, Int) -> CameraPosition)
