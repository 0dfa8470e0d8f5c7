// Stand-in for RealtimeBlurView's com.github.mmin18.widget.RealtimeBlurView (library not served):
// plain, no blurring of what lies behind the view. Each draw hands drawBlurredBitmap the overlay colour
// (layout attribute realtimeOverlayColor, read by name; a translucent white by default) and no bitmap;
// a subclass may clip first. A bitmap, when given, is drawn stretched over the view under the overlay.
package com.github.mmin18.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

open class RealtimeBlurView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Only realtimeOverlayColor is read here, so realtimeBlurRadius and realtimeDownsampleFactor,
     * which the library also reads, have no effect.
     */
    private val overlayColor: Int = overlayColorOf(context, attrs)
    private val bounds = Rect()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBlurredBitmap(canvas, null, overlayColor)
    }

    protected open fun drawBlurredBitmap(canvas: Canvas?, blurredBitmap: Bitmap?, overlayColor: Int) {
        if (canvas == null) return
        if (blurredBitmap != null) {
            bounds.set(0, 0, width, height)
            canvas.drawBitmap(blurredBitmap, null, bounds, null)
        }
        canvas.drawColor(overlayColor)
    }

    private companion object {
        fun overlayColorOf(context: Context, attrs: AttributeSet?): Int {
            for (i in 0 until (attrs?.attributeCount ?: 0)) {
                if (attrs!!.getAttributeName(i) != "realtimeOverlayColor") continue
                val res = attrs.getAttributeResourceValue(i, 0)
                if (res != 0) return ContextCompat.getColor(context, res)
                val value = attrs.getAttributeValue(i)
                if (value != null && value.startsWith("#")) return Color.parseColor(value)
            }
            return 0xAAFFFFFF.toInt()
        }
    }
}
