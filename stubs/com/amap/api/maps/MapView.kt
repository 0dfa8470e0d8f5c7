// Stands in for AMap's MapView (com.amap.api.maps). No tiles or map engine here: the view draws the
// state its AMap keeps plainly (a light grid that moves with the camera, circles, lines, the own
// position and the markers' icons) and turns drags, pinches and marker taps into camera moves and
// marker clicks.
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.pow

class MapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val map = AMap(this)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val icons = HashMap<Int, Drawable?>()
    private val density = resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var regrip = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (!map.uiSettings.isZoomGesturesEnabled) return false
            map.gestureZoom(log2(detector.scaleFactor), detector.focusX, detector.focusY)
            dragging = true
            return true
        }
    })

    init {
        setWillNotDraw(false)
        setBackgroundColor(LAND)
    }

    /**
     * AMap's view builds its map in this call and shows nothing without it; here the map works
     * regardless and the call only brings back a saved camera.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getBundle(STATE_KEY)?.let { map.restore(it) }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(STATE_KEY, map.save())
    }

    fun onResume() {
        map.resume()
        invalidate()
    }

    fun onPause() {
        map.pause()
    }

    fun onDestroy() {
        map.destroy()
        icons.clear()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawGrid(canvas)
        for (circle in map.circles) {
            val p = map.toScreen(circle.center)
            drawRing(canvas, circle.center.latitude, p.x, p.y, circle.radius, circle.fillColor, circle.strokeColor, circle.strokeWidth)
        }
        for (line in map.polylines.sortedBy { it.zIndex }) {
            if (line.points.isEmpty()) continue
            path.reset()
            line.points.forEachIndexed { i, point ->
                val p = map.toScreen(point)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = line.width
            paint.color = line.color
            canvas.drawPath(path, paint)
        }
        map.myLocation?.takeIf { it.errorCode == 0 }?.let { fix ->
            val p = map.toScreen(LatLng(fix.latitude, fix.longitude))
            drawRing(canvas, fix.latitude, p.x, p.y, fix.accuracy.toDouble(), map.style.fill, map.style.stroke, density)
            drawIcon(canvas, map.style.icon, p.x, p.y, 0.5f, 0.5f, OWN)
        }
        for (marker in map.markers) {
            val p = markerPoint(marker)
            drawIcon(canvas, marker.icon, p.x, p.y, marker.anchorU, marker.anchorV, PIN)
        }
    }

    /** Lines every 64 dp of the ground, so a moved camera shows. */
    private fun drawGrid(canvas: Canvas) {
        val step = GRID_DP * density
        val world = AMap.TILE_PX * 2.0.pow(map.camera.zoom.toDouble())
        val target = map.toScreen(map.camera.target)
        // Where the world's top left corner is on the screen, reduced to one grid step.
        val originX = target.x - Mercator.x(map.camera.target.longitude) * world
        val originY = target.y - Mercator.y(map.camera.target.latitude) * world
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = GRID
        var x = (originX - floor(originX / step) * step).toFloat()
        while (x < width) {
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            x += step
        }
        var y = (originY - floor(originY / step) * step).toFloat()
        while (y < height) {
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
            y += step
        }
    }

    private fun drawRing(
        canvas: Canvas, latitude: Double, x: Float, y: Float, metres: Double, fill: Int, stroke: Int, strokeWidth: Float
    ) {
        if (metres <= 0) return
        val r = (metres / map.metresPerPixel(latitude)).toFloat()
        paint.style = Paint.Style.FILL
        paint.color = fill
        canvas.drawCircle(x, y, r, paint)
        if (strokeWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = stroke
            canvas.drawCircle(x, y, r, paint)
        }
    }

    /** The icon with its anchor on (x, y); a plain dot when there is no icon to draw. */
    private fun drawIcon(canvas: Canvas, icon: BitmapDescriptor?, x: Float, y: Float, u: Float, v: Float, dot: Int) {
        val bounds = iconBounds(icon, x, y, u, v)
        val drawable = icon?.let { drawableOf(it) }
        if (drawable != null) {
            drawable.setBounds(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
            drawable.draw(canvas)
        } else {
            paint.style = Paint.Style.FILL
            paint.color = dot
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint)
        }
    }

    private fun iconBounds(icon: BitmapDescriptor?, x: Float, y: Float, u: Float, v: Float): RectF {
        val drawable = icon?.let { drawableOf(it) }
        val w = drawable?.intrinsicWidth?.takeIf { it > 0 }?.toFloat() ?: (DOT_DP * density)
        val h = drawable?.intrinsicHeight?.takeIf { it > 0 }?.toFloat() ?: (DOT_DP * density)
        return RectF(x - w * u, y - h * v, x - w * u + w, y - h * v + h)
    }

    private fun drawableOf(icon: BitmapDescriptor) = icons.getOrPut(icon.resId) { ContextCompat.getDrawable(context, icon.resId) }

    private fun markerPoint(marker: Marker) =
        marker.pixel?.let { PointF(it) } ?: map.toScreen(marker.position)

    /**
     * Only drags, pinches and taps are handled here; AMap's view also zooms on a double tap,
     * flings, and rotates and tilts when those switches allow.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastX = downX
                lastY = downY
                dragging = false
                // The map keeps the fingers while they move it, like a scrolling view.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> regrip = true
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - downX, event.y - downY) < touchSlop) return true
                dragging = true
                if (regrip) {
                    regrip = false
                } else if (event.pointerCount == 1 && map.uiSettings.isScrollGesturesEnabled) {
                    map.gestureScroll(event.x - lastX, event.y - lastY)
                }
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (dragging) map.gestureEnd() else tap(event.x, event.y)
            MotionEvent.ACTION_CANCEL -> map.gestureEnd()
        }
        return true
    }

    /** A tap on a marker (the topmost first) is its click; elsewhere it is the view's click. */
    private fun tap(x: Float, y: Float) {
        val hit = map.markers.asReversed().firstOrNull {
            val p = markerPoint(it)
            iconBounds(it.icon, p.x, p.y, it.anchorU, it.anchorV).contains(x, y)
        }
        // AMap passes a tap off the markers to the map's click listener with the tapped point;
        // this stub has no such listener and fires the view's own click.
        if (hit != null) map.clickMarker(hit) else performClick()
    }

    private companion object {
        const val STATE_KEY = "com.amap.api.maps.MapView.camera"
        const val GRID_DP = 64
        const val DOT_DP = 16
        val LAND = Color.rgb(0xF2, 0xEF, 0xE9)
        val GRID = Color.rgb(0xDD, 0xD8, 0xCF)
        val PIN = Color.rgb(0xE5, 0x39, 0x35)
        val OWN = Color.rgb(0x03, 0x91, 0xFF)
    }
}
