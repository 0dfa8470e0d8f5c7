/*
 * Draws a sleep-stage chart in a custom View by turning a string of one digit per minute into
 * rounded gradient bars in three horizontal bands, laid over four dashed guide lines.
 * setSleepCurve stores the string and time span and asks for a redraw. onDraw then rebuilds the
 * bar list from the width and height saved in onMeasure, so the bars follow the latest size on
 * every pass. An empty string switches the view to a centred no-data message. There is one paint
 * per stage, and it gets a fresh gradient shader each time a block of that stage is built.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import kotlin.math.max

/**
 * 睡眠图谱
 */
class SleepDiagram @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Raw sizes taken from the measure specs in onMeasure; all band, bar and label positions are
     * derived from these two values.
     */
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f

    /**
     * Each stage has a vertical gradient, first colour at a bar's top and second at its bottom;
     * the second colour is also the paint's plain colour before any shader is set.
     */
    private val awakeColors = intArrayOf(
            Color.parseColor("#FFFAE400"),
            Color.parseColor("#FFF4C400"))

    private val remColors = intArrayOf(
            Color.parseColor("#FFFFA27D"),
            Color.parseColor("#FFFF6E6E"))

    private val lowColors = intArrayOf(
            Color.parseColor("#FFFF5BB3"),
            Color.parseColor("#FFF200BC"))

    private val deepColors = intArrayOf(
            Color.parseColor("#FFD100FA"),
            Color.parseColor("#FF8900F4"))

    /**
     * Corner radius used for both axes of every stage bar in drawRoundRect.
     */
    private val rectRadius = UIKit.getDp(3F)

    /**
     * Length of the stage string, read as one character per minute; it stretches endTime in
     * setSleepCurve and picks the label count in genTimeLabels.
     */
    private var durationOfMinutes: Int = 0
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * Rebuilt from sleepLine on each draw; consecutive equal digits share one block whose right
     * edge is widened in place.
     */
    private val beautifySleepCurve = mutableListOf<Block>()
    @Deprecated("不再区分基础与科学睡眠")
    private var isPrecisionSleep = true

    /**
     * Filled only by genTimeLabels; drawTimeLabelText draws whatever it holds.
     */
    private val labels = ArrayList<TimeLabel>()

    /**
     * Legend captions are resolved once, when the view is constructed.
     */
    private val deepText = forString(R.string.sleep_deep_duration)
    private val lowText = forString(R.string.sleep_low_duration)
    private val remText = forString(R.string.sleep_rem_duration)
    private val awakeText = forString(R.string.sleep_awake_duration)

    /**
     * Bars and dash lines stay in the middle three quarters of the height; a 400px view gives
     * 50..350, split into three 100px bands.
     */
    private val yDrawAreaStart get() = viewHeight / 8
    private val yDrawAreaEnd get() = viewHeight - viewHeight / 8

    /**
     * Empty means no data, and onDraw then shows only the no-data text.
     */
    private var sleepLine = ""

    /**
     * Scratch Rect filled by getTextBounds, so drawing code does not create a new Rect for each
     * measurement.
     */
    private val textBounds = Rect()

    /**
     * endTime is raised to at least startTime plus one minute per character, so a 480-character
     * string starting at 22:00 with an earlier endTime ends at 06:00. Both defaults read the
     * clock, so leaving them out gives a span exactly as long as the string.
     */
    fun setSleepCurve(sleepLine: String, startTime: Long = System.currentTimeMillis(), endTime: Long = System.currentTimeMillis()) {
        if (sleepLine.isNotEmpty()) {
            this.startTime = startTime
            this.durationOfMinutes = sleepLine.length
            this.endTime = max(endTime, startTime + durationOfMinutes * 60 * 1000)
            this.sleepLine = sleepLine
            invalidate()
        } else {
            this.sleepLine = ""
            beautifySleepCurve.clear()
            // postInvalidate queues the redraw through the view's message queue, so this branch
            // can also be called from a non-UI thread.
            postInvalidate()
        }
    }

    /**
     * 测量整个View的大小， 这里对View的宽高进行赋值
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The spec size is used even for AT_MOST, so under wrap_content the drawing fills the
        // largest size the parent allows.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        viewHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        // Bars are drawn last, so they cover the dashed lines they overlap.
        if (sleepLine.isNotEmpty()) {
            drawDashLine(canvas)
            drawTimeLabelText(canvas)
            drawRoundRect(canvas)
        } else {
            drawNoData(canvas)
        }

    }

    private fun drawNoData(canvas: Canvas) {
        val text = forString(R.string.no_data)
        noDataTextPaint.getTextBounds(text, 0, text.length, textBounds)
        val textX = viewWidth / 2
        // drawText takes a baseline, so adding half the text height puts the text's middle near
        // the vertical centre; x is the centre because the paint aligns CENTER.
        val textY = viewHeight / 2 + textBounds.height() / 2
        canvas.drawText(text, textX, textY, noDataTextPaint)
    }

    /**
     * 绘制虚线
     */
    private fun drawDashLine(canvas: Canvas) {
        // Four lines (i = 0..3) mark the edges of the three bands, at 50, 150, 250 and 350 for a
        // 400px-high view.
        val postHeight = (yDrawAreaEnd - yDrawAreaStart) / 3
        for (i in 0..3) {
            canvas.drawLine(0F, yDrawAreaStart + i * postHeight, viewWidth, yDrawAreaStart + i * postHeight, linePaint)
        }
    }

    /**
     * 绘制时间文本
     */
    private fun drawTimeLabelText(canvas: Canvas) {
        labels.forEach {
            canvas.drawText(it.text, it.x, it.y, timeLabelPaint)
        }
    }

    /**
     * 绘制属性
     */
    private fun drawLegend(canvas: Canvas) {
        // Places four entries in columns a quarter of the width wide: a 7dp-radius circle at the
        // column start, then its caption after the circle's diameter plus a 3dp gap.
        val textSpaceX = UIKit.getDp(3F)
        val legendR = UIKit.getDp(7F)
        val legendY = UIKit.getDp(10F)
        val textSpaceY = UIKit.getDp(12F)
        val legendSpaceX = viewWidth / 4

        canvas.drawCircle(legendR, legendY + legendR, legendR, deepPaint)
        canvas.drawText(deepText, 2 * legendR + textSpaceX, legendY + textSpaceY, legendTextPaint)

        canvas.drawCircle(legendSpaceX + legendR, legendY + legendR, legendR, lowPaint)
        canvas.drawText(lowText, 2 * legendR + legendSpaceX + textSpaceX, legendY + textSpaceY, legendTextPaint)

        canvas.drawCircle(2 * legendSpaceX + legendR, legendY + legendR, legendR, remPaint)
        canvas.drawText(remText, 2 * legendR + 2 * legendSpaceX + textSpaceX, legendY + textSpaceY, legendTextPaint)

        canvas.drawCircle(3 * legendSpaceX + legendR, legendY + legendR, legendR, awakePaint)
        canvas.drawText(awakeText, 2 * legendR + 3 * legendSpaceX + textSpaceX, legendY + textSpaceY, legendTextPaint)
    }

    /**
     * 绘制圆角矩形
     */
    private fun drawRoundRect(canvas: Canvas) {
        // Rebuilding here keeps the bars in step with the current size, and it sets the shaders
        // the paints carry when the loop below draws.
        genPrecisionRectList(sleepLine)
        beautifySleepCurve.forEach {
            // Type is the raw digit; digits other than 0 to 3 make a block with zero height that
            // this when skips without drawing.
            when (it.type) {
                0 -> canvas.drawRoundRect(it.rectF, rectRadius, rectRadius, lowPaint)
                1 -> canvas.drawRoundRect(it.rectF, rectRadius, rectRadius, deepPaint)
                2 -> canvas.drawRoundRect(it.rectF, rectRadius, rectRadius, awakePaint)
                3 -> canvas.drawRoundRect(it.rectF, rectRadius, rectRadius, remPaint)
            }
        }
    }

    /**
     * 生成时间标签
     */
    @Deprecated("不展示入睡起床时间")
    private fun genTimeLabels() {
        labels.clear()
        // The sample width shrinks the usable width so the last left-aligned label ends at the
        // right edge; the height centres the baseline in the strip below the band area.
        timeLabelPaint.getTextBounds("00:00", 0, 5, textBounds)
        val textWidth = textBounds.width()
        val textHeight = textBounds.height()
        val textY = yDrawAreaEnd + ((viewHeight - yDrawAreaEnd) / 2 + textHeight / 2)
        val iWidth = viewWidth - textWidth
        // The branch sets how many equal gaps the span is cut into, and when takes the first
        // match, so 80 falls in 31..80. For example, 480 minutes from 22:00 to 06:00 gives six
        // labels 96 minutes apart: 22:00, 23:36, 01:12, 02:48, 04:24, 06:00.
        when (durationOfMinutes) {
            in 0..10 -> {
                val timeInterval = (endTime - startTime) / 1
                val xInterval = (iWidth / 1).toFloat()
                for (i in 0..1) {
                    labels.add(TimeLabel(TimeKit.toPatternString(startTime + i * timeInterval, "HH:mm"), i * xInterval, textY))
                }
            }
            in 11..30 -> {
                val timeInterval = (endTime - startTime) / 3
                val xInterval = (iWidth / 3).toFloat()
                for (i in 0..3) {
                    labels.add(TimeLabel(TimeKit.toPatternString(startTime + i * timeInterval, "HH:mm"), i * xInterval, textY))
                }
            }
            in 31..80 -> {
                val timeInterval = (endTime - startTime) / 4
                val xInterval = (iWidth / 4).toFloat()
                for (i in 0..4) {
                    labels.add(TimeLabel(TimeKit.toPatternString(startTime + i * timeInterval, "HH:mm"), i * xInterval, textY))
                }
            }
            in 80..Int.MAX_VALUE -> {
                val timeInterval = (endTime - startTime) / 5
                val xInterval = (iWidth / 5).toFloat()
                for (i in 0..5) {
                    labels.add(TimeLabel(TimeKit.toPatternString(startTime + i * timeInterval, "HH:mm"), i * xInterval, textY))
                }
            }
        }
    }

    private fun genPrecisionRectList(sleepLine: String) {
        // Every character takes one equal slice of the width, digit or not; width 300 and "0011"
        // give 75px slices, a low block over 0..150 and a deep block over 150..300.
        val xInterval = viewWidth / sleepLine.length
        val yInterval = (yDrawAreaEnd - yDrawAreaStart) / 3
        beautifySleepCurve.clear()
        // preState is the digit of the last block started; a non-digit skips block work and still
        // advances tempIndex, but leaves preState as it was.
        var preState: Int? = null
        var tempIndex = 0
        sleepLine.forEach { c ->
            val state = c.digitToIntOrNull()
            if (state != null) {
                // 只加载有状态的包块，不加载无状态包块
                if (state != preState) {
                    val rectF = RectF()
                    rectF.left = tempIndex * xInterval
                    rectF.right = rectF.left + xInterval
                    // Here 2 and 3 are the top band, 0 the middle band and 1 the bottom band.
                    when (state) {
                        0 -> {
                            // 低睡
                            rectF.top = yDrawAreaStart + yInterval
                            rectF.bottom = rectF.top + yInterval
                            // Each new block replaces the paint's shader with a gradient over its
                            // own top and bottom; all blocks of one stage share the same band, so
                            // the gradient fits every bar of that stage.
                            lowPaint.shader = LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, lowColors[0], lowColors[1], Shader.TileMode.REPEAT)
                        }
                        1 -> {
                            // 深睡
                            rectF.top = yDrawAreaStart + 2 * yInterval
                            rectF.bottom = rectF.top + yInterval
                            deepPaint.shader = LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, deepColors[0], deepColors[1], Shader.TileMode.REPEAT)
                        }
                        2 -> {
                            // 清醒
                            rectF.top = yDrawAreaStart
                            rectF.bottom = rectF.top + yInterval
                            awakePaint.shader = LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, awakeColors[0], awakeColors[1], Shader.TileMode.REPEAT)
                        }
                        3 -> {
                            // REM shares the top band with awake
                            rectF.top = yDrawAreaStart
                            rectF.bottom = rectF.top + yInterval
                            remPaint.shader = LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, remColors[0], remColors[1], Shader.TileMode.REPEAT)
                        }
                    }
                    preState = state
                    beautifySleepCurve += Block(state, rectF)
                } else {
                    // 相同的 state 加宽
                    if (preState != null) {
                        // The RectF in the list is changed in place, so a run of n equal digits
                        // ends as one block n slices wide.
                        beautifySleepCurve.last().rectF.right = beautifySleepCurve.last().rectF.right + xInterval
                    }
                }
            }
            tempIndex++
        }
    }

    /**
     * Uses an older mapping with 0 in the bottom band and 1 in the middle band. A 3 never starts a
     * block: it widens the previous block, if there is one, as a repeat of its digit would, and a
     * leading 3 still takes a slice but adds nothing.
     */
    @Deprecated("不再区分基础与科学睡眠")
    private fun genBasicRectList(sleepLine: String) {
        val xInterval = viewWidth / sleepLine.length
        val yInterval = (yDrawAreaEnd - yDrawAreaStart) / 3
        beautifySleepCurve.clear()
        var preState: Int? = null
        var tempIndex = 0
        sleepLine.forEach { c ->
            val state = c.digitToIntOrNull()
            if (state != null) {
                if (state != preState && state != 3) {
                    // 只加载有状态的包块，不加载无状态包块
                    val rectF = RectF()
                    rectF.left = tempIndex * xInterval
                    rectF.right = rectF.left + xInterval
                    when (state) {
                        0 -> {
                            // 深睡
                            rectF.top = yDrawAreaStart + 2 * yInterval
                            rectF.bottom = rectF.top + yInterval
                            deepPaint.shader = LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, deepColors[0], deepColors[1], Shader.TileMode.REPEAT)
                        }
                        1 -> {
                            // 低睡
                            rectF.top = yDrawAreaStart + yInterval
                            rectF.bottom = rectF.top + yInterval
                            lowPaint.shader = LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, lowColors[0], lowColors[1], Shader.TileMode.REPEAT)
                        }
                        2 -> {
                            // 清醒
                            rectF.top = yDrawAreaStart
                            rectF.bottom = rectF.top + yInterval
                            awakePaint.shader = LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, awakeColors[0], awakeColors[1], Shader.TileMode.REPEAT)
                        }
                    }
                    preState = state
                    beautifySleepCurve += Block(state, rectF)
                } else {
                    // 相同的 state 加宽
                    if (preState != null) {
                        beautifySleepCurve.last().rectF.right = beautifySleepCurve.last().rectF.right + xInterval
                    }
                }
            }
            tempIndex++
        }
    }

    // 清醒
    private val awakePaint: Paint = Paint().apply {
        // Kotlin runs property initialisers in declaration order, so the colour arrays above are
        // already set when these paints read them.
        isAntiAlias = true
        style = Paint.Style.FILL
        // This solid colour applies until a shader is assigned.
        color = awakeColors[1]
    }

    // REM
    private val remPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = remColors[1]
    }

    // 低睡
    private val lowPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = lowColors[1]
    }

    // 深睡
    private val deepPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = deepColors[1]
    }

    // 虚线
    private val linePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = 1f
        color = ResKit.forAttrColor(context, R.attr.text_4)
        // The dash pattern is 2dp on and 2dp off, starting with no offset.
        pathEffect = DashPathEffect(floatArrayOf(UIKit.getDp(2F), UIKit.getDp(2F)), 0f)
    }

    // 时间文字
    private val timeLabelPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = UIKit.getDp(1F)
        textSize = UIKit.getDp(12F)
        // LEFT alignment makes each label's x its left edge, which genTimeLabels relies on when it
        // subtracts one label width from the view width.
        textAlign = Paint.Align.LEFT
        color = ResKit.forAttrColor(context, R.attr.text_4)
    }

    // 无数据文字
    private val noDataTextPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = forColor(R.color.theme)
        style = Paint.Style.FILL
        strokeWidth = 3F
        textSize = UIKit.getDp(14F)
        isFilterBitmap = true
        // CENTER alignment lets drawNoData pass the view's horizontal middle as x.
        textAlign = Paint.Align.CENTER
    }

    // 属性文字
    private val legendTextPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = 1F
        textSize = UIKit.getDp(12F)
        textAlign = Paint.Align.LEFT
        color = ResKit.forAttrColor(context, R.attr.text_1)
    }

    /**
     * x is the label's left edge and y its text baseline, both in view pixels.
     */
    inner class TimeLabel(val text: String, val x: Float, val y: Float)

    /**
     * type is the raw stage digit from the string; rectF is mutable so the rect builders can widen
     * the last block.
     */
    inner class Block constructor(val type: Int, val rectF: RectF)
}
