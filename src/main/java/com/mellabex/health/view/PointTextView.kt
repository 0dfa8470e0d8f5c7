/*
 * A text view that paints a filled dot to the left of its first line. Colour and radius are read
 * once from styled attributes at construction. The left padding is then widened by three radii so
 * the text clears the dot, and onDraw paints the dot inside that extra space after the text.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.mellabex.health.R

/**
 * 首行前带一个彩色圆点的文字，圆点颜色取 pointColor，缺省为文字颜色。
 */
class PointTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pointRadius: Float

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PointTextView, defStyleAttr, 0)
        pointPaint.color = a.getColor(R.styleable.PointTextView_pointColor, currentTextColor)
        // The default radius is 4dp.
        pointRadius = a.getDimension(R.styleable.PointTextView_pointRadius, 4 * resources.displayMetrics.density)
        a.recycle()
        // 为圆点留出左侧空间
        setPadding(paddingLeft + (pointRadius * 3).toInt(), paddingTop, paddingRight, paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before a text layout exists, the dot is centred two radii below the top padding.
        val lineCenter = layout?.let { (it.getLineTop(0) + it.getLineBottom(0)) / 2f } ?: (pointRadius * 2)
        // The centre sits two radii left of the text start, so the dot fills from the original
        // padding to one radius short of the text. With radius 4, the dot spans 12px to 4px before
        // the text.
        canvas.drawCircle(paddingLeft - pointRadius * 2, totalPaddingTop + lineCenter, pointRadius, pointPaint)
    }
}
