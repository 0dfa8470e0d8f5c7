/*
 * Image view for user avatars: auto loads a user's avatar through ImageKit, scaled to the measured
 * width and center-cropped, and onDraw can paint centered text over the image. All instances share
 * one Paint, whose text size each draw resets from that view's own width.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.google.android.material.imageview.ShapeableImageView
import com.mellabex.health.entity.User
import com.mellabex.health.image.ImageKit

class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr) {

    private var textToDraw = ""
    private var textBounds: Rect? = null

    fun auto(user: User?) {
        ImageKit.with(context).load(user?.requireAvatar).override(measuredWidth).avatar()
            .centerCrop().into(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (textToDraw.isEmpty())
            return

        // Text height is a third of the width, e.g. 120 px wide gives 40 px text; it is reset on
        // every draw because another avatar may have changed the shared paint.
        textPaint!!.textSize = width / 3.0f
        if (textBounds == null) {
            textBounds = Rect()
        }
        textPaint.getTextBounds(textToDraw, 0, textToDraw.length, textBounds)

        // 文字居中绘制
        canvas.drawText(
            textToDraw,
            (width / 2).toFloat(),
            (height / 2 + textBounds!!.height() / 2).toFloat(),
            textPaint
        )
    }

    companion object {

        val textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.FILL
            strokeWidth = 3.0f
            isFilterBitmap = true
            textAlign = Paint.Align.CENTER
        }
    }
}
