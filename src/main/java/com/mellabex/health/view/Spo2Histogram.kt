/*
 * Draws a 24-slot hourly SpO2 bar chart with a dashed warning line and two time labels along the
 * bottom. setSpo2List sorts the incoming records into one entry per hour, then swaps them into
 * spo2hList on the UI thread and requests a redraw. onMeasure stores the view size, and every
 * geometry helper derives from it. onDraw must call drawText first, because drawText fills
 * textBounds, and getBarHeight reads textBounds to decide how much bottom space to keep for the
 * labels.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.entity.Spo2h
import java.util.Calendar

class Spo2Histogram @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Bars span SpO2 values from 90 up to 90 plus this range, so an average of 95 fills half the
     * bar height.
     */
    private val spo2hTopAreaRange: Double = 10.0

    private val drawTextSize: Float = UIKit.getDp(10f)

    private val barRectF: RectF = RectF()

    /**
     * Fraction of each hourly block kept as gap. Multiplied by the bar width, it also gives the
     * inset on each side of a bar and of the right label.
     */
    private val intervalScale: Float = 0.38f

    private val nightBgColor: Int = Color.parseColor("#FFCBDCF8")
    private val dayBgColor: Int = Color.parseColor("#FFEBEDF2")

    private val normalColor: Int = Color.parseColor("#FF4DBE85")
    private val abnormalColor: Int = Color.parseColor("#FFF15223")

    private val spo2hList: MutableList<Spo2h> = mutableListOf()

    private val textBounds = Rect()
    private val nightBgPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = nightBgColor
    }
    private val dayBgPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = dayBgColor
    }
    private val normalPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = normalColor
    }
    private val abnormalPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = abnormalColor
    }
    private val textPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = UIKit.getDp(1f)
        textSize = drawTextSize
        textAlign = Paint.Align.LEFT
        color = ResKit.forAttrColor(context, R.attr.text_4)
    }
    private val linePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = 1f
        color = ResKit.forAttrColor(context, R.attr.text_4)
        pathEffect =
            DashPathEffect(floatArrayOf(UIKit.getDp(2f), UIKit.getDp(2f)), 0f)
    }

    /**
     * Threshold that draws the warning line and decides bar colour. It is replaced by every
     * setSpo2List call.
     */
    private var spo2hWarn = 0.0
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f

    private fun getBlockWidth(): Float {
        return viewWidth / 24f
    }

    /**
     * With a 480 px width, each block is 20 px and the bar width is 12.4 px. drawBar insets each
     * side by 12.4 × 0.38 ≈ 4.71 px, so the drawn bar is about 10.58 px wide.
     */
    private fun getBarWidth(): Float {
        return getBlockWidth() * (1 - intervalScale)
    }

    /**
     * Reserves twice the label height at the bottom. Until drawText has filled textBounds, the
     * bounds are empty and this returns the whole view height.
     */
    private fun getBarHeight(): Float {
        return viewHeight - (textBounds.bottom - textBounds.top) * 2
    }

    fun setSpo2List(valueList: List<Spo2h>, spo2WarnNum: Double) {
        val hours = mutableListOf<Spo2h>()
        // Any threshold outside 0..100 falls back to 92.
        spo2hWarn = if (spo2WarnNum in 0.0..100.0) spo2WarnNum else 92.0
        val calendar = Calendar.getInstance()
        // Walks the records in order, one slot per hour; hours without a record get an empty entry
        var index = 0
        // Records must come in ascending hour order, at most one per hour. For records at hours 2
        // and 5, slots 0, 1, 3, 4 and 6 onward get placeholders. A second record for an already
        // filled hour never matches a later slot, so it and every record after it are dropped.
        for (i in 0..23) {
            if (index < valueList.size &&
                TimeKit.getHourOfDay(calendar.apply { timeInMillis = valueList[index].recordTime }) == i
            ) {
                hours.add(valueList[index])
                index++
            } else {
                hours.add(Spo2h(0L, 0.0, 0.0, 0.0))
            }
        }
        // The finished list is handed over on the UI thread, so this may be called off it while
        // onDraw reads the list.
        post {
            spo2hList.clear()
            spo2hList.addAll(hours)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) {
            return
        }
        // drawText must come first, since it fills textBounds, which sets the bar height used by
        // the next two calls.
        drawText(canvas)
        drawBar(canvas)
        drawWarnLine(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec).toFloat()
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec).toFloat()
    }

    private fun drawText(canvas: Canvas) {
        // The text "00:00" serves as a fixed template for label size, whatever the actual label
        // strings are.
        textPaint.getTextBounds("00:00", 0, 5, textBounds)
        val height: Int = textBounds.height()
        val width: Int = textBounds.width()
        // Uses integer division of the Int height, so an 11 px label puts the baseline 5 px above
        // the bottom edge.
        canvas.drawText(
            context.getString(R.string.night_start_point),
            0f,
            viewHeight - height / 2,
            textPaint
        )
        // Right-aligns the end label by the template width, pulled in by the same inset used for
        // the bars.
        canvas.drawText(
            context.getString(R.string.day_end_point),
            viewWidth - width - getBarWidth() * intervalScale,
            viewHeight - height / 2,
            textPaint
        )
    }

    private fun drawBar(canvas: Canvas) {
        for (i in 0..23) {
            barRectF.top = 0f
            barRectF.bottom = getBarHeight()
            barRectF.left = i * getBlockWidth() + getBarWidth() * intervalScale
            barRectF.right = (1 + i) * getBlockWidth() - getBarWidth() * intervalScale
            val r = (barRectF.right - barRectF.left) / 2
            // Slots 0 through 6 get the night background, and slots 7 through 23 get the day
            // background.
            if (i > 6) {
                canvas.drawRoundRect(barRectF, r, r, dayBgPaint)
            } else {
                canvas.drawRoundRect(barRectF, r, r, nightBgPaint)
            }

            // Before the first list arrives, only the backgrounds are drawn.
            if (i < spo2hList.size && spo2hList[i].recordTime != 0L) {
                // Maps the average onto the 90..100 scale: with a 200 px bar height, 95 gives a
                // top of 100. Values at or below 90 give a top equal to the bottom, so the bar has
                // zero height.
                barRectF.top =
                    (getBarHeight() - getBarHeight() * (spo2hList[i].avgValue - 90).coerceAtLeast(
                        0.0
                    ) / spo2hTopAreaRange).toFloat()
                barRectF.bottom = getBarHeight()
                // Averages above 100 would give a negative top, so the bar is capped at the full
                // height.
                if (barRectF.top<0){
                    barRectF.top = 0f
                }
                canvas.drawRoundRect(barRectF, r, r, getSpo2hPaint(spo2hList[i]))
            }
        }
    }

    private fun drawWarnLine(canvas: Canvas) {
        // Same scale as the bars: a threshold of 92 puts the line at 80% of the bar height from
        // the top.
        val warner = (getBarHeight() - getBarHeight() * (spo2hWarn - 90).coerceAtLeast(0.0) /
                spo2hTopAreaRange).toFloat()
        canvas.drawLine(0f, warner, viewWidth, warner, linePaint)
    }

    private fun getSpo2hPaint(spo2h: Spo2h): Paint {
        // Strictly below the threshold is abnormal, so an average equal to the threshold is drawn
        // as normal.
        return if (spo2h.avgValue < spo2hWarn) abnormalPaint else normalPaint
    }
}
