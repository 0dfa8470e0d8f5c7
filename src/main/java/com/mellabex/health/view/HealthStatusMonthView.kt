/*
 * Draws each day cell of a month calendar. A day with a scheme gets a filled circle whose color is
 * picked by parsing the scheme string as an index into colorList, and the day number is drawn on
 * top of it. onPreviewHook sizes the circle from the cell size before cells are drawn. Selected
 * cells go through the same scheme and text drawing, and days outside the current month are left
 * blank.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.MonthView
import com.mellabex.health.R
import com.mellabex.health.tools.forColor

class HealthStatusMonthView(context: Context) : MonthView(context) {
    /**
     * Order matters because the parsed scheme is used as the index: "0" is label_unknown through
     * "3" is label_warning, and a null scheme falls back to index 0.
     */
    private val colorList: List<Int>
    private val bgPaint: Paint
    private var radius: Float = 0F

    init {
        colorList = listOf(
            forColor(R.color.label_unknown),
            forColor(R.color.label_normal),
            forColor(R.color.label_error),
            forColor(R.color.label_warning)
        )

        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.isFilterBitmap = true

        bgPaint = paint

    }

    override fun onPreviewHook() {
        // Circle fills 90% of the smaller half-side of a cell, e.g. a 100x80 cell gives 80 / 2 *
        // 0.9 = 36.
        radius = Math.min(mItemWidth, mItemHeight) / 2 * 0.9f
        mCurMonthTextPaint.isFakeBoldText = false
    }

    override fun onDrawSelected(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean): Boolean {
        // A selected cell looks the same as an unselected one: a circle if it has a scheme,
        // otherwise only the plain day number.
        if (hasScheme) {
            onDrawScheme(canvas, calendar, x, y)
        } else {
            onDrawText(canvas, calendar, x, y, false, true)
        }
        return false
    }

    override fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int) {
        if (calendar == null || !calendar.isCurrentMonth) return
        val centerX = x + mItemWidth / 2.0F
        val centerY = y + mItemHeight / 2.0F
        // The shared paint is recolored on every call, so each circle takes the color of its own
        // day.
        bgPaint.color = colorList[calendar.scheme?.toInt() ?: 0]
        canvas?.drawCircle(centerX, centerY, radius, bgPaint)
    }

    override fun onDrawText(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        y: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {
        if (calendar == null || !calendar.isCurrentMonth) return
        val cy = mTextBaseLine + y
        val cx = x + mItemWidth / 2
        // Days with a circle get the reversed text color so the number stays readable on the fill,
        // and other days get the normal text color.
        if (calendar.hasScheme()) {
            mCurMonthTextPaint.color = forColor(R.color.text_1_rev)
        }
        if (!calendar.hasScheme()) {
            mCurMonthTextPaint.color = forColor(R.color.text_1)
        }
        canvas?.drawText(calendar.day.toString(), cx.toFloat(), cy.toFloat(), mCurMonthTextPaint)
    }
}
