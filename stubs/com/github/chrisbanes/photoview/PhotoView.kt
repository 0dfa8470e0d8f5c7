// Stand-in for PhotoView's com.github.chrisbanes.photoview.PhotoView (library not served): a plain
// image view with no pinch zoom. A tap reaches the view-tap listener with its point, and the photo-tap
// listener with the point relative to the drawable's size when it falls on the drawable.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class PhotoView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var viewTapListener: OnViewTapListener? = null
    private var photoTapListener: OnPhotoTapListener? = null

    fun setOnViewTapListener(listener: OnViewTapListener?) { viewTapListener = listener }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) { photoTapListener = listener }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any ACTION_UP counts, drags included; PhotoView reports only confirmed single taps.
        if (event.action == MotionEvent.ACTION_UP) {
            viewTapListener?.onViewTap(this, event.x, event.y)
            val d = drawable
            if (d != null && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
                // Ignores image scaling and placement; PhotoView measures against the displayed
                // image bounds.
                val px = event.x / d.intrinsicWidth
                val py = event.y / d.intrinsicHeight
                if (px in 0f..1f && py in 0f..1f) photoTapListener?.onPhotoTap(this, px, py)
            }
        }
        return true
    }
}

fun interface OnViewTapListener {
    fun onViewTap(view: View, x: Float, y: Float)
}

fun interface OnPhotoTapListener {
    fun onPhotoTap(view: android.widget.ImageView, x: Float, y: Float)
}
