/*
 * Draws a waveform of integer samples over a grid of 50 square rows, with time labels beneath it.
 * setData turns the samples into a smoothed Path scaled from the current grid size and sets the
 * column count, which drives the view's own width. onSizeChanged rebuilds the path whenever the
 * height, and so the grid size, changes. onDraw paints grid lines, then the path, then the label
 * strip. One second of samples spans 25 grid columns.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import kotlin.math.pow
import kotlin.math.sqrt

class EcgDiagram @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val rawGridCount = 50
    private var convertedData: List<PointF>? = null
    private var rawData: List<Int>? = null
    private var frequency = 250
    private var viewHeight: Float = 0f
    private val bottomSpace = UIKit.getDp(15f)

    /**
     * Cell side in pixels: the height above the label strip divided into 50 rows.
     */
    private val gridSize: Float
        get() = (viewHeight - bottomSpace) / rawGridCount
    /**
     * Total grid columns at 25 per second; the default covers 30 seconds.
     */
    private var columnGridCount = 250 * 3

    /**
     * Width follows the data length rather than the parent, so a long recording yields a wide
     * view.
     */
    private val viewWidth: Float
        get() = columnGridCount * gridSize
    private val textBounds = Rect()
    private var path = Path()
    private var labelEnable = true
    private var verticalGridLineEnable = true
    private var horizontalGridLineEnable = true

    private var gridLinePaint = Paint().apply {
        color = Color.parseColor("#e6e6e6")
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    private var darkerGridLinePaint = Paint().apply {
        color = Color.parseColor("#cccccc")
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#cccccc")
        style = Paint.Style.FILL
        strokeWidth = 3f
        textSize = UIKit.getDp(14f)
        isFilterBitmap = true
        textAlign = Paint.Align.LEFT
    }

    private var linePaint = Paint().apply {
        color = ResKit.forAttrColor(context, R.attr.label_error)
        strokeWidth = UIKit.getDp(1.5f)
        strokeCap = Paint.Cap.SQUARE
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }

    private var clearPaint: Paint = Paint(Paint.DITHER_FLAG).apply {
        color = ResKit.forAttrColor(context, R.attr.windowBg_1)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The path is built in pixels from gridSize, so a height change, including the first
        // layout after an early setData, needs it rebuilt.
        if (h != oldh) rawData?.let { setData(frequency, it) }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        if (verticalGridLineEnable) drawVerticalGridLine(canvas)
        if (horizontalGridLineEnable) drawHorizontalGridLine(canvas)
        drawEcgDiagram(canvas)
        if (labelEnable) drawLabels(canvas)
    }

    private fun drawVerticalGridLine(canvas: Canvas) {
        val lineHeight = gridSize * rawGridCount
        for (i in 0..columnGridCount) {
            // Every fifth column line is drawn darker.
            if (i % 5 == 0) {
                canvas.drawLine(i * gridSize, 0f, i * gridSize, lineHeight, darkerGridLinePaint)
            } else {
                canvas.drawLine(i * gridSize, 0f, i * gridSize, lineHeight, gridLinePaint)
            }
        }
    }

    private fun drawHorizontalGridLine(canvas: Canvas) {
        val lineLength = viewWidth
        for (i in 0..rawGridCount) {
            when {
                // This branch and the next both use the darker paint, so every fifth row is
                // emphasised.
                i % 25 == 0 -> canvas.drawLine(
                    0f,
                    i * gridSize,
                    lineLength,
                    i * gridSize,
                    darkerGridLinePaint
                )
                i % 5 == 0 -> canvas.drawLine(
                    0f,
                    i * gridSize,
                    lineLength,
                    i * gridSize,
                    darkerGridLinePaint
                )
                else -> canvas.drawLine(0f, i * gridSize, lineLength, i * gridSize, gridLinePaint)
            }
        }
    }

    private fun drawEcgDiagram(canvas: Canvas) {
        canvas.drawPath(path, linePaint)
    }

    private fun drawLabels(canvas: Canvas) {
        val height = viewHeight
        val bottom = gridSize * rawGridCount
        // Painting this strip after the path hides any part of the trace that falls below the
        // grid.
        canvas.drawRect(
            Rect(
                0, bottom.toInt() + 1, viewWidth.toInt(), height.toInt()
            ), clearPaint
        )
        for (i in 0..columnGridCount) {
            if (i % 25 == 0) {
                canvas.drawLine(i * gridSize, bottom, i * gridSize, height, darkerGridLinePaint)
                // There are 25 columns per second, so i/25 is the second mark.
                val text = "${i / 25}s"
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                canvas.drawText(
                    text,
                    i * gridSize + textBounds.height() / 2f,
                    height,
                    textPaint
                )
            }
        }
    }

    /**
     * change data to path
     */
    fun setData(frequency: Int, data: List<Int>) {
        this@EcgDiagram.frequency = frequency
        rawData = data
        // Seconds of data, rounded to nearest, with a minimum of 30, times 25. Example: 2000
        // samples at 250 gives 8 seconds, raised to 30, which yields 750 columns.
        columnGridCount = (data.size / frequency.toFloat() + 0.5f).toInt().let {
            if (it < 30) 30 else it
        } * 25

        path.reset()
        // convert point size to y.
        val sd = calSD(data)
        // Low-variance signals (SD under 70) are magnified 15 times.
        val adjustMultiples = if (sd < 70) 15 else 1
        val halfHeight = 25 * gridSize
        // Negative because screen y grows downward. With factor 1, a sample of 2500 lands at the
        // top, 0 on the middle row and -2500 on the bottom grid line.
        val yRatio = -halfHeight / 2500 * adjustMultiples

        // Horizontal step per sample, so frequency samples cover 25 columns.
        val width = halfHeight / frequency
        var lastX = 0f
        // Requires data to be non-empty and frequency to be non-zero.
        var lastY = data.first() * yRatio + halfHeight
        path.moveTo(0f, lastY)
        for ((index, size) in data.withIndex()) {
            val x = (index * width)
            val y = size * yRatio + halfHeight
            // Each curve uses the previous sample as its control point and ends at the midpoint to
            // the current one, which rounds corners. The trace therefore stops halfway between the
            // last two samples.
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
            lastX = x
            lastY = y
        }
        postInvalidate()
        // Layout is requested because the column count, and so the width, may have changed.
        requestLayout()
    }

    /**
     * Clears the trace but keeps the column count, so the width is unchanged.
     */
    fun clearData() {
        convertedData = null
        rawData = null
        path.reset()
        postInvalidate()
    }

    /**
     * Population standard deviation of the samples.
     */
    private fun calSD(dataList: List<Int>): Double {
        var standardDeviation = 0.0
        val average = (dataList.sum().toDouble() / dataList.size)
        for (num in dataList) {
            standardDeviation += (num - average).pow(2.0)
        }
        return sqrt(standardDeviation / dataList.size)
    }

}
