// Stand-in for liys' com.liys.view.LineProView (library not served): a horizontal progress bar, a
// rounded background track with a rounded bar over it for progress / maxProgress.
package com.liys.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

open class LineProView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val progressBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE5E5E5.toInt() }
    val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3C8CE7.toInt() }
    var progressRadius = 0f
        set(value) { field = value; invalidate() }
    var maxProgress = 100.0
        set(value) { field = value; invalidate() }
    var progress = 0.0
        set(value) { field = value; invalidate() }
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        rect.set(left, top, right, bottom)
        canvas.drawRoundRect(rect, progressRadius, progressRadius, progressBgPaint)
        val ratio = if (maxProgress > 0) (progress / maxProgress).coerceIn(0.0, 1.0) else 0.0
        if (ratio <= 0) return
        rect.set(left, top, left + ((right - left) * ratio).toFloat(), bottom)
        canvas.drawRoundRect(rect, progressRadius, progressRadius, progressPaint)
    }
}
