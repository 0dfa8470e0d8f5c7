/*
 * Draws one night of sleep as a horizontal bar, where each character of the input string is one
 * minute and digits select a stage colour. setSleepCurve stores the input, works out the time
 * range, builds the two end labels, and merges runs of equal digits into rectangles. onDraw then
 * shows either a no-data message or those labels and rectangles, clipped to a rounded outline.
 * Every piece of geometry depends on viewWidth and viewHeight, which onMeasure captures. For that
 * reason onSizeChanged replays the saved input, so data set before the first layout is rebuilt at
 * the real size.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString

class SleepBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * 睡眠数据每个字符代表一分钟
     *  '0': 浅睡眠
     *  '1': 深睡眠
     *  '3': REM (快速眼睛移动)
     *  其他: 无效睡眠
    **/

    // 无效睡眠
    private val invalidColors = forColor(R.color.transparent)

    // 快速眼动
    private val remColors = forColor(R.color.label_3)

    // 浅睡眠
    private val lowColors = forColor(R.color.label_2)

    // 深睡眠
    private val deepColors = forColor(R.color.label_1)

    // 显示文字的尺寸
    private val drawTextSize = UIKit.getDp(10f)

    // 睡眠曲线图项
    private val beautifySleepCurve = mutableListOf<Block>()

    // 时间显示文字列表
    private val labels = mutableListOf<TimeLabel>()

    /**
     * SRC_IN keeps a stage colour only where the rounded mask already has pixels inside the layer.
     * With the transparent invalid colour, it clears those minutes to gaps.
     */
    private val invalidPaint = Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.FILL
        color = invalidColors
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    private val remPaint = Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.FILL
        color = remColors
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    private val lowPaint = Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.FILL
        color = lowColors
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    private val deepPaint = Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.FILL
        color = deepColors
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    // 文字显示
    private val timeLabelPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = UIKit.getDp(1f)
        textSize = drawTextSize
        textAlign = Paint.Align.LEFT
        color = ResKit.forAttrColor(context, R.attr.text_4)
    }

    /**
     * Besides the centred no-data text, drawRoundRect uses this paint to fill the rounded mask
     * that the stage rectangles are clipped to.
     */
    private val noDataTextPaint = Paint().apply {
        isAntiAlias = true
        color = forColor(R.color.theme)
        style = android.graphics.Paint.Style.FILL
        strokeWidth = 3f
        textSize = UIKit.getDp(14f)
        isFilterBitmap = true
        textAlign = android.graphics.Paint.Align.CENTER
    }

    // 边框
    private val strokePaint = android.graphics.Paint().apply {
        isAntiAlias = true
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 2f
        color = ResKit.forAttrColor(context, R.attr.divider_1)
        // DST_OVER places the border behind whatever the layer already holds, so it only shows
        // where the bar left pixels empty.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
    }

    /**
     * Y 轴的绘制范围 【yDrawAreaStart- yDrawAreaEnd】
     */
    private val yDrawAreaEnd: Float
        get() = viewHeight - (textBounds.bottom - textBounds.top) - 8f - 5f

    private val yDrawAreaStart: Float
        get() = 5f

    private val textBounds = Rect()


    /**
     * Updated only by non-empty input, so an empty string leaves the previous range and labels in
     * place.
     */
    private var startTime: Long = 0L
    private var endTime: Long = 0L
    private var durationOfMinutes = 0 // 持续时间 - 分钟
    private var viewWidth = 0f
    private var viewHeight = 0f

    private var preserveSleepLine = "" // 保存上一次设置的睡眠数据
    /**
     * Saved even for empty input, but onSizeChanged only replays a non-empty line.
     */
    private var preserveStartTime: Long = 0
    private var preserveEndTime: Long = 0

    fun setSleepCurve(
        sleepLine: String,
        startTime: Long = System.currentTimeMillis(),
        endTime: Long = System.currentTimeMillis()
    ) {
        this.durationOfMinutes = sleepLine.length
        this.preserveSleepLine = sleepLine
        this.preserveStartTime = startTime
        // The end is stretched to cover at least one minute per character. For example, 480
        // characters give start + 28,800,000 ms when the passed end is earlier than that.
        this.preserveEndTime = Math.max(endTime, startTime + durationOfMinutes * 60 * 1000)
        if (sleepLine.isEmpty()) {
            beautifySleepCurve.clear()
            postInvalidate()
            return
        }
        this.startTime = startTime
        this.endTime = Math.max(endTime, startTime + durationOfMinutes * 60 * 1000)
        genTimeLabels()
        genPrecisionRectList(sleepLine)
        postInvalidate()
    }

    /**
     * Places the start label at x 0 and the end label at viewWidth minus the text width, so the
     * second label ends flush with the right edge. The second label's time is startTime +
     * duraTime, which equals endTime.
     */
    private fun genTimeLabels() {
        labels.clear()
        // 计算文字 y 点
        timeLabelPaint.getTextBounds("00:00", 0, 5, textBounds)
        // 文字的高度，宽度
        val textWidth = textBounds.width()
        val textHeight = textBounds.height()
        // 计算文字开始绘制点
        val labelY = yDrawAreaEnd + textHeight
        val labelDxWidth = viewWidth - textWidth.toFloat()
        val duraTime = endTime - startTime

        // 仅显示起止两个时间标签
        val dx = labelDxWidth / (2 - 1)

        for (i in 0..1) {
            labels.add(TimeLabel(TimeKit.toPatternString(startTime + i * duraTime, "HH:mm"), i * dx, labelY))
        }
    }


    /**
     * Splits the width, minus a 2-pixel inset on each side, into one slot per character and
     * extends the current block while the digit stays the same. For example, "0011" at width 104
     * gives slots of 25 pixels, a type-0 block from 2 to 52 and a type-1 block from 52 to 102. A
     * non-digit character creates no block but still advances index. A digit other than 0, 1 or 3
     * gets a block drawn with the transparent paint.
     */
    private fun genPrecisionRectList(sleepLine: String) {
        val rectWidth = (viewWidth - 4) / sleepLine.length.toFloat()
        beautifySleepCurve.clear()
        var index = 0
        var currentBlock: Block? = null
        sleepLine.forEach {
            val type: Int? = it.digitToIntOrNull()
            type?.also { it1 ->
                if (currentBlock == null || it1 != currentBlock?.type) {
                    currentBlock = Block(it1, RectF()).apply {
                        rectF.left = index * rectWidth + 2
                        rectF.right = rectF.left + rectWidth
                        rectF.top = yDrawAreaStart
                        rectF.bottom = yDrawAreaEnd
                    }
                    beautifySleepCurve.add(currentBlock!!)
                } else if (currentBlock != null) {
                    currentBlock!!.rectF.right += rectWidth
                }
            }
            index++
        }
    }

    @Deprecated("不再区分基础与科学睡眠")
    private fun genBasicRectList(sleepLine: String) {
        val rectWidth = (viewWidth - 4) / sleepLine.length.toFloat()
        beautifySleepCurve.clear()
        var index = 0
        var currentBlock: Block? = null
        sleepLine.forEach {
            val type: Int? = it.digitToIntOrNull()
            type?.also { it1 ->
                if (currentBlock == null || it1 != currentBlock?.type) {
                    currentBlock = Block(it1, RectF()).apply {
                        rectF.left = index * rectWidth + 2
                        rectF.right = rectF.left + rectWidth
                        rectF.top = yDrawAreaStart
                        rectF.bottom = yDrawAreaEnd
                    }
                    beautifySleepCurve.add(currentBlock!!)
                } else if (currentBlock != null) {
                    currentBlock!!.rectF.right = currentBlock!!.rectF.right + rectWidth
                }

            }
            index++
        }
    }

    /**
     * Replaying before super ensures blocks built while viewWidth was still 0 are recomputed at
     * the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // 尺寸变化后按保存的数据重新计算
        if (preserveSleepLine.isNotEmpty()) setSleepCurve(preserveSleepLine, preserveStartTime, preserveEndTime)
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // MeasureSpec.getSize returns the spec's size whatever the mode, so under AT_MOST this is
        // the available maximum rather than a chosen size.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        viewHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        // Empty blocks mean there is no data. When blocks exist, labels also exist, because
        // setSleepCurve always builds both together, so first() and last() in drawTimeLabelText
        // have elements.
        if (beautifySleepCurve.isEmpty()) {
            drawNoData(canvas)
        } else {
            drawTimeLabelText(canvas)
            drawRoundRect(canvas)
        }
    }

    /**
     * 无数据绘制
     */
    private fun drawNoData(canvas: Canvas) {
        val notText = forString(R.string.no_data)
        noDataTextPaint.getTextBounds(notText, 0, notText.length, textBounds)
        // Adding half the text height to the centre line moves the baseline down, so the text
        // appears vertically centred.
        canvas.drawText(notText, this.viewWidth / 2, this.viewHeight / 2 + textBounds.height() / 2, noDataTextPaint)
    }

    /**
     * 绘制底部起止时间标识
     */
    private fun drawTimeLabelText(canvas: Canvas) {
        val waking = labels.first()
        val wakingText = waking.text
        val wakingBound = Rect()
        val sleep = labels.last()
        val sleepText = sleep.text
        val sleepBound = Rect()

        timeLabelPaint.getTextBounds(wakingText, 0, wakingText.length, wakingBound)
        timeLabelPaint.getTextBounds(sleepText, 0, sleepText.length, sleepBound)

        canvas.drawText(wakingText, waking.x, waking.y + 5, timeLabelPaint)
        canvas.drawText(sleepText, sleep.x, sleep.y + 5, timeLabelPaint)
    }


    /**
     * The rounded fill acts as a mask inside a fresh layer. Stage rectangles drawn with SRC_IN
     * take its rounded corners, and the border drawn last with DST_OVER falls behind them. The
     * border is 2.5 pixels larger on every side, with a corner radius 2 larger.
     */
    private fun drawRoundRect(canvas: Canvas) {
        canvas.saveLayer(0f, 0f, viewWidth, viewHeight, null)

        // One fifth of the bar height: a bar from 5 to 75 gives corner radius 14.
        val cornerRadio: Float = (yDrawAreaEnd - yDrawAreaStart) / 5f

        canvas.drawRoundRect(
            5f, yDrawAreaStart,
            viewWidth - 5f, yDrawAreaEnd,
            cornerRadio, cornerRadio,
            noDataTextPaint
        )
        beautifySleepCurve.forEach {
            canvas.drawRect(it.rectF, getSleepPaint(it.type))
        }

        canvas.drawRoundRect(
            2.5f, yDrawAreaStart - 2.5f, viewWidth - 2.5f, yDrawAreaEnd + 2.5f,
            cornerRadio + 2, cornerRadio + 2,
            strokePaint
        )
    }

    /**
     * Maps 0 to light sleep, 1 to deep sleep and 3 to REM. Any other digit falls back to the
     * transparent paint.
     */
    private fun getSleepPaint(type: Int) = when (type) {
        0 -> lowPaint
        1 -> deepPaint
        3 -> remPaint
        else -> invalidPaint
    }

    /**
     * A run of identical stage digits, with the rectangle that covers it.
     */
    inner class Block(
        val type: Int,
        val rectF: RectF
    )

    /**
     * Time text and its draw position, with y as the baseline before the 5-pixel offset added in
     * drawTimeLabelText.
     */
    inner class TimeLabel constructor(
        val text: String,
        val x: Float,
        val y: Float
    )

}
