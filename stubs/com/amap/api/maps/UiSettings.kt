// Stands in for AMap's UiSettings (com.amap.api.maps). The plain map has no zoom buttons and does not
// rotate or tilt, so those switches are only kept; scroll and zoom switch the view's drag and pinch.
package com.amap.api.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled = true
    /** A pinch zooms about the map's centre instead of about the fingers. */
    var isGestureScaleByMapCenter = false
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
        isTiltGesturesEnabled = enabled
        isZoomGesturesEnabled = enabled
        isScrollGesturesEnabled = enabled
    }
}
