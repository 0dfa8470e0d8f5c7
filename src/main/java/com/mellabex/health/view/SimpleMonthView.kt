/*
 * Draws each day cell of the calendar library's month grid. onPreviewHook sizes the selection
 * circle and the marker dot from the cell size before any cell is drawn. For each cell,
 * onDrawSelected and onDrawScheme paint the circle and the dot, and onDrawText picks the paint for
 * the day number. Days after today, and days outside the current month, use mOtherMonthTextPaint.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.haibin.calendarview.MonthView
import com.zenlenix.jkit.TimeKit
import java.util.Calendar

class SimpleMonthView(context: Context) : MonthView(context) {

    /**
     * 选中圆的半径
     */
    private var radius: Float = 0.toFloat()

    /**
     * One ninth of radius: a 90×60 cell gives radius 30 and a dot radius of about 3.33.
     */
    private var dotRadius = 0f

    private val whiteDotPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        isFilterBitmap = true
        color = Color.WHITE
    }

    override fun onPreviewHook() {
        radius = Math.min(mItemWidth, mItemHeight) / 2f
        dotRadius = radius / 9
        mSchemePaint.style = Paint.Style.FILL  //标记的实心圆形
        mCurMonthTextPaint.isFakeBoldText = false //取消字体加粗
        mSelectTextPaint.isFakeBoldText = false //取消选择字体加粗
    }


    override fun onLoopStart(x: Int, y: Int) {
    }

    /**
     * Only days of the current month get the filled selection circle. A current-month day with a
     * scheme also gets a white dot three dot radii below the text baseline and returns false;
     * every other case returns true.
     */
    override fun onDrawSelected(canvas: Canvas, calendar: com.haibin.calendarview.Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean {
        if (calendar.isCurrentMonth) {
            val cx = x + mItemWidth / 2
            val cy = y + mItemHeight / 2
            val top = y + mTextBaseLine
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), radius, mSelectedPaint)

            val hasScheme = calendar.hasScheme()
            if (hasScheme) {
                canvas.drawCircle(cx.toFloat(), top + (dotRadius * 3), dotRadius, whiteDotPaint)
                return false
            }
        }
        return true
    }

    override fun onDrawScheme(canvas: Canvas, calendar: com.haibin.calendarview.Calendar, x: Int, y: Int) {
        val cx = x + mItemWidth / 2
        val top = y + mTextBaseLine
        canvas.drawCircle(cx.toFloat(), top + (dotRadius * 3), dotRadius, mSchemePaint)
    }

    override fun onDrawText(
        canvas: Canvas,
        calendar: com.haibin.calendarview.Calendar,
        x: Int,
        y: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {
        val baselineY = mTextBaseLine + y
        val cx = (x + mItemWidth / 2).toFloat()
        canvas.drawText(
            calendar.day.toString(), cx, baselineY,
            if (calendar.isCurrentMonth && isSelected) mSelectTextPaint
            else {
                when {
                    // Both sides are read as yyyyMMdd integers, so a later day always gives a
                    // larger number because year, month and day run from most to least
                    // significant.
                    calendar.toString().toInt() > TimeKit.toPatternString(today.timeInMillis, "yyyyMMdd").toInt() -> mOtherMonthTextPaint
                    calendar.isCurrentMonth && !isSelected -> mCurMonthTextPaint
                    else -> mOtherMonthTextPaint
                }
            }
        )
    }

    /**
     * Captured once when the view is built and never refreshed here.
     */
    private val today = Calendar.getInstance()
}
