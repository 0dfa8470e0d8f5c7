// Stands in for AMap's map object (com.amap.api.maps.AMap). There is no map engine, tile or server
// here: it keeps the camera, markers, circles, lines and listeners, and its MapView draws them plainly
// on a light grid. The my-location layer answers the position held by the setting that stands in for
// the phone's GPS (see com.amap.api.location.HeldPosition).
package com.amap.api.maps

import android.graphics.Point
import android.graphics.PointF
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.HeldPosition
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import kotlin.math.pow

class AMap internal constructor(private val view: MapView) {

    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition)
        fun onCameraChangeFinish(position: CameraPosition)
    }

    fun interface OnMarkerClickListener {
        /** Returns true when the click is used up. */
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMyLocationChangeListener {
        fun onMyLocationChange(location: Location)
    }

    val uiSettings = UiSettings()
    val projection = Projection(this)

    /**
     * AMap lets callers read the camera through getCameraPosition; this one keeps it for the map
     * and its view only.
     */
    internal var camera = CameraPosition(LatLng(39.924211, 116.397863), 10f)
        private set
    // The screen pixel the camera target is drawn at; null is the middle of the view.
    private var centrePixel: Point? = null

    internal val markers = mutableListOf<Marker>()
    internal val circles = mutableListOf<Circle>()
    internal val polylines = mutableListOf<Polyline>()
    internal var style = MyLocationStyle()
        private set
    /**
     * AMap hands this out through getMyLocation; here only the view reads it.
     */
    internal var myLocation: AMapLocation? = null
        private set

    private val cameraChangeListeners = mutableListOf<OnCameraChangeListener>()
    private val markerClickListeners = mutableListOf<OnMarkerClickListener>()
    private val myLocationChangeListeners = mutableListOf<OnMyLocationChangeListener>()

    private val handler = Handler(Looper.getMainLooper())
    private var waitingForFix = false
    private var gestureMoved = false
    private val locate = Runnable {
        waitingForFix = false
        val fix = HeldPosition.read(view.context)
        myLocation = fix
        if (fix.errorCode == 0 && style.type != 0) {
            moveCamera(CameraUpdateFactory.changeLatLng(LatLng(fix.latitude, fix.longitude)))
        } else {
            redraw()
        }
        myLocationChangeListeners.toList().forEach { it.onMyLocationChange(fix) }
    }

    /** Turning it on asks for the position once; the answer comes on the main looper. */
    var isMyLocationEnabled = false
        set(value) {
            field = value
            handler.removeCallbacks(locate)
            waitingForFix = value
            if (value) {
                handler.post(locate)
            } else {
                myLocation = null
                redraw()
            }
        }

    fun moveCamera(update: CameraUpdate) {
        setCamera(update.change(camera, width(), height()))
        cameraChangeListeners.toList().forEach { it.onCameraChange(camera) }
        cameraChangeListeners.toList().forEach { it.onCameraChangeFinish(camera) }
    }

    /** The plain map does not animate: the camera goes straight to the new place. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also {
        markers += it
        redraw()
    }

    fun addCircle(options: CircleOptions): Circle = Circle(this, options).also {
        circles += it
        redraw()
    }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options).also {
        polylines += it
        redraw()
    }

    /** Removes markers, circles and lines; the shown own position too unless it is kept. */
    fun clear(isKeepMyLocationOverlay: Boolean = false) {
        markers.clear()
        circles.clear()
        polylines.clear()
        if (!isKeepMyLocationOverlay) myLocation = null
        redraw()
    }

    /** Draws the camera target at this screen pixel from now on. */
    fun setPointToCenter(x: Int, y: Int) {
        centrePixel = Point(x, y)
        redraw()
    }

    fun setMyLocationStyle(style: MyLocationStyle) {
        this.style = style
        redraw()
    }

    fun addOnCameraChangeListener(listener: OnCameraChangeListener) {
        cameraChangeListeners += listener
    }

    fun addOnMarkerClickListener(listener: OnMarkerClickListener) {
        markerClickListeners += listener
    }

    fun addOnMyLocationChangeListener(listener: OnMyLocationChangeListener) {
        myLocationChangeListeners += listener
    }

    // ---- used by the model classes and the view ----

    internal fun redraw() = view.invalidate()

    internal fun raise(marker: Marker) {
        if (markers.remove(marker)) {
            markers += marker
            redraw()
        }
    }

    private fun worldPx() = TILE_PX * 2.0.pow(camera.zoom.toDouble())

    private fun centre() = centrePixel?.let { PointF(it) } ?: PointF(width() / 2f, height() / 2f)

    internal fun toScreen(latLng: LatLng): PointF {
        val world = worldPx()
        val c = centre()
        return PointF(
            c.x + ((Mercator.x(latLng.longitude) - Mercator.x(camera.target.longitude)) * world).toFloat(),
            c.y + ((Mercator.y(latLng.latitude) - Mercator.y(camera.target.latitude)) * world).toFloat()
        )
    }

    internal fun fromScreen(x: Float, y: Float): LatLng {
        val world = worldPx()
        val c = centre()
        return LatLng(
            Mercator.latitude(Mercator.y(camera.target.latitude) + (y - c.y) / world),
            Mercator.longitude(Mercator.x(camera.target.longitude) + (x - c.x) / world)
        )
    }

    /** Metres on the ground per screen pixel at this latitude. */
    internal fun metresPerPixel(latitude: Double) =
        Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / worldPx()

    /** The view's size, or the screen's before the view is laid out. */
    internal fun width() = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels

    internal fun height() = view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels

    private fun setCamera(position: CameraPosition) {
        camera = CameraPosition(position.target, position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        redraw()
    }

    /** A drag by (dx, dy) pixels: the ground under the finger follows it. */
    internal fun gestureScroll(dx: Float, dy: Float) {
        val c = centre()
        setCamera(CameraPosition(fromScreen(c.x - dx, c.y - dy), camera.zoom))
        gestureMoved = true
        cameraChangeListeners.toList().forEach { it.onCameraChange(camera) }
    }

    /** A pinch: zooms by [levels], keeping the ground under the fingers in place unless told otherwise. */
    internal fun gestureZoom(levels: Float, focusX: Float, focusY: Float) {
        if (uiSettings.isGestureScaleByMapCenter) {
            setCamera(CameraPosition(camera.target, camera.zoom + levels))
        } else {
            val held = fromScreen(focusX, focusY)
            setCamera(CameraPosition(camera.target, camera.zoom + levels))
            val moved = toScreen(held)
            val c = centre()
            setCamera(CameraPosition(fromScreen(c.x + moved.x - focusX, c.y + moved.y - focusY), camera.zoom))
        }
        gestureMoved = true
        cameraChangeListeners.toList().forEach { it.onCameraChange(camera) }
    }

    internal fun gestureEnd() {
        if (!gestureMoved) return
        gestureMoved = false
        cameraChangeListeners.toList().forEach { it.onCameraChangeFinish(camera) }
    }

    internal fun clickMarker(marker: Marker) {
        for (listener in markerClickListeners.toList()) {
            if (listener.onMarkerClick(marker)) return
        }
    }

    internal fun save() = Bundle().apply {
        putDouble("lat", camera.target.latitude)
        putDouble("lng", camera.target.longitude)
        putFloat("zoom", camera.zoom)
    }

    internal fun restore(state: Bundle) {
        setCamera(CameraPosition(LatLng(state.getDouble("lat"), state.getDouble("lng")), state.getFloat("zoom")))
    }

    internal fun pause() = handler.removeCallbacks(locate)

    internal fun resume() {
        if (waitingForFix) {
            handler.removeCallbacks(locate)
            handler.post(locate)
        }
    }

    internal fun destroy() {
        handler.removeCallbacks(locate)
        waitingForFix = false
        cameraChangeListeners.clear()
        markerClickListeners.clear()
        myLocationChangeListeners.clear()
        clear()
    }

    internal companion object {
        const val TILE_PX = 256.0
        const val MIN_ZOOM = 3f
        const val MAX_ZOOM = 20f
        const val EARTH_RADIUS = 6378137.0
    }
}
