/*
 * RealtimeBlurView that clips its blurred bitmap to a rounded rectangle with 10 dp corners,
 * rebuilt on each draw so it matches the view's current size.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import com.github.mmin18.widget.RealtimeBlurView
import com.zenlenix.jkit.UIKit

class RoundBlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RealtimeBlurView(context, attrs) {
    private val rect = Rect()
    private val path = Path()
    private val r = UIKit.dp2px(this, 10)

    override fun drawBlurredBitmap(canvas: Canvas?, blurredBitmap: Bitmap?, overlayColor: Int) {
        // left and top stay 0, and only right and bottom follow the current width and height, so
        // resizing is picked up.
        rect.right = width
        rect.bottom = height
        val rectF = RectF(rect)
        // 每次绘制只保留当前尺寸的圆角裁剪区域
        path.reset()
        path.addRoundRect(rectF, r, r, Path.Direction.CCW)
        canvas?.clipPath(path)
        super.drawBlurredBitmap(canvas, blurredBitmap, overlayColor)
    }
}
