/*
 * Draws one day of blood pressure as 24 hourly rounded bars on a 40 to 180 scale, with a dashed
 * line at each warning level. setBloodPressure averages readings per hour into a 24-entry list and
 * hands it to the UI thread for onDraw. Bar height depends on the label height that drawText
 * measures, so drawText must run before the bars and lines.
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
import com.mellabex.health.entity.BloodPressure

class BloodPressureHistogram @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * With bpRange the chart covers 40 to 180, and a value maps to y = barHeight - barHeight *
     * (value - 40) / 140.
     */
    private val minBP = 40.0
    private val bpRange = 140.0

    private val drawTextSize = UIKit.getDp(10f)

    private var viewWidth = 0f
    private var viewHeight = 0f

    private val barRectF = RectF()

    private fun getBlockWidth() = viewWidth / 24

    private fun getBarWidth() = getBlockWidth() * (1 - intervalScale)
    /**
     * Reserves two label heights below the bars; textBounds is filled by drawText, so before the
     * first drawText this returns the full view height.
     */
    private fun getBarHeight() = viewHeight - (textBounds.bottom - textBounds.top) * 2

    /**
     * Share of the bar width used as inset on each side of a block, e.g. viewWidth 480 gives block
     * 20, bar width 12.4, inset about 4.71 and a drawn bar about 10.6 wide.
     */
    private val intervalScale = 0.38f

    private val nightBgColor = Color.parseColor("#FFCBDCF8")
    private val dayBgColor = Color.parseColor("#FFEBEDF2")
    private val normalColor = Color.parseColor("#FF4DBE85")
    private val abnormalColor = Color.parseColor("#FFF15223")

    private val bpList = mutableListOf<BloodPressure>()

    private val textBounds = Rect()
    private var dBPWarn = 0.0
    private var sBPWarn = 0.0

    private val nightBgPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = nightBgColor
    }
    private val dayBgPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = dayBgColor
    }
    private val normalPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = normalColor
    }
    private val abnormalPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = abnormalColor
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = UIKit.getDp(1f)
        textSize = drawTextSize
        textAlign = Paint.Align.LEFT
        color = ResKit.forAttrColor(context, R.attr.text_4)
    }
    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = 1f
        color = ResKit.forAttrColor(context, R.attr.text_4)
        pathEffect =
            DashPathEffect(floatArrayOf(UIKit.getDp(2f), UIKit.getDp(2f)), 0f)
    }

    fun setBloodPressure(valueList: List<BloodPressure>, maxWarnBP: Double, minWarnBP: Double) {
        val hours = mutableListOf<BloodPressure>()
        // Each warning level is kept only if it lies within the drawn 40 to 180 range, otherwise
        // it falls back to 140 or 60, so both dashed lines stay on the chart.
        sBPWarn =
            if (maxWarnBP <= minBP + bpRange && minBP <= maxWarnBP) maxWarnBP else 140.0
        dBPWarn =
            if (minWarnBP <= minBP + bpRange && minBP <= minWarnBP) minWarnBP else 60.0
        // Hours without readings get this placeholder. Its zero recordTime makes drawBar skip the
        // colored bar, and the list always ends up with 24 entries.
        val empty = BloodPressure(0, 0.0, 0.0)
        // 按小时分组，每小时取平均值
        val hMap = valueList.groupBy { TimeKit.toPatternString(it.recordTime, "HH").toInt() }
        for (it in 0..23) {
            val list = hMap[it]
            if (list == null) {
                hours.add(empty)
                continue
            }
            // Plain mean per hour, e.g. readings of 120 and 130 in hour 08 give 125; the entry
            // keeps the first reading's recordTime so drawBar treats the hour as filled.
            val sAvg = list.sumOf { it.avgSbp } / list.size
            val dAvg = list.sumOf { it.avgDbp } / list.size
            hours.add(BloodPressure(list.first().recordTime, dAvg, sAvg))
        }
        // The finished list is handed over on the UI thread, so this may be called off it while
        // onDraw reads the list.
        post {
            bpList.clear()
            bpList.addAll(hours)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null)
            return
        drawText(canvas)

        drawBar(canvas)

        // The list is empty only until the first posted update runs, so the warning lines appear
        // once data has been set.
        if (bpList.isNotEmpty()) {
            drawWarnLine(canvas)
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        viewHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
    }

    private fun drawText(canvas: Canvas) {
        // Measures a sample time label; both labels use its height and width, and getBarHeight
        // reads the same bounds.
        textPaint.getTextBounds("00:00", 0, 5, textBounds)
        val textHeight = textBounds.height()
        val textWidth = textBounds.width()

        canvas.drawText(
            context.getString(R.string.night_start_point), 0f,
            viewHeight - textHeight / 2, textPaint
        )
        // Positions the end label so that a label as wide as 00:00 ends one bar inset before the
        // right edge.
        canvas.drawText(
            context.getString(R.string.day_end_point),
            viewWidth - textWidth - getBarWidth() * intervalScale,
            viewHeight - textHeight / 2, textPaint
        )
    }

    private fun drawBar(canvas: Canvas) {
        for (i in 0..23) {
            barRectF.top = 0f
            barRectF.bottom = getBarHeight()

            barRectF.left = i * getBlockWidth() + getBarWidth() * intervalScale
            barRectF.right = (i + 1) * getBlockWidth() - getBarWidth() * intervalScale

            val radius = (barRectF.right - barRectF.left) / 2

            // 0~6 点为夜间背景
            if (i > 6) {
                canvas.drawRoundRect(barRectF, radius, radius, dayBgPaint)
            } else {
                canvas.drawRoundRect(barRectF, radius, radius, nightBgPaint)
            }

            // Only hours with a reading get a value bar; placeholders have recordTime 0, and an
            // empty list yields 0 through getOrNull.
            if ((bpList.getOrNull(i)?.recordTime ?: 0L) > 0) {
                // avgSbp sets the top and avgDbp the bottom, e.g. with a bar height of 280, 120
                // maps to 120 and 80 to 200.
                barRectF.top =
                    (getBarHeight() - getBarHeight() * (bpList[i].avgSbp - minBP) / bpRange).toFloat()
                barRectF.bottom =
                    (getBarHeight() - getBarHeight() * (bpList[i].avgDbp - minBP) / bpRange).toFloat()

                // An avgSbp above 180 is clamped to the top and an avgDbp below 40 to the bottom
                // of the bar area.
                if (barRectF.top < 0) {
                    barRectF.top = 0f
                }
                if (barRectF.bottom > getBarHeight()) {
                    barRectF.bottom = getBarHeight()
                }
                canvas.drawRoundRect(barRectF, radius, radius, getBPPaint(bpList[i]))
            }

        }
    }

    private fun drawWarnLine(canvas: Canvas) {
        val sWarnY = (getBarHeight() - getBarHeight() * (sBPWarn - minBP) / bpRange).toFloat()
        val dWarnY = (getBarHeight() - getBarHeight() * (dBPWarn - minBP) / bpRange).toFloat()
        canvas.drawLine(0f, sWarnY, viewWidth, sWarnY, linePaint)
        canvas.drawLine(0f, dWarnY, viewWidth, dWarnY, linePaint)
    }

    private fun getBPPaint(bp: BloodPressure): Paint {
        // An hour is marked abnormal when its avgSbp exceeds the upper warning level or its avgDbp
        // falls below the lower one.
        return if (bp.avgSbp > sBPWarn || bp.avgDbp < dBPWarn) abnormalPaint else normalPaint
    }
}
