/*
 * Draws an ECG chart made of a rounded border, four vertical lines splitting the width into
 * fifths, an optional 50-row horizontal grid above a bottom label strip, the waveform, and
 * optional per-second labels. setData turns the samples into a Path once, and onDraw only strokes
 * it, so new data needs another setData call. The Path's scaling depends on gridSize, which comes
 * from the height captured in onMeasure, so setData must run after the view is measured. clearData
 * empties the Path and redraws.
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
import com.mellabex.health.tools.forColor

/**
 * 自定义的心电View：绘制边框、网格线和心电曲线，可选显示底部时间标签(如：0s，1s，2s……)
 * 用法：在xml里布局本View，通过setData(frequency, data)添加数据
 */
class PreEcgDiagram @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val gridLinePaint: Paint
    private val darkerGridLinePaint: Paint
    private val textPaint: Paint
    private val linePaint: Paint
    private val clearPaint: Paint
    private val strokePaint: Paint
    private val textBounds = Rect()

    private var horizontalGridLineEnable = false
    private var verticalGridLineEnable = false
    private var labelEnable = false

    private var viewHeight: Float = 0f
    private var viewWidth: Float = 0f

    /**
     * Strip at the bottom kept for time labels, and the grid fills the height above it.
     */
    private val bottomSpace = UIKit.getDp(15f)
    private val rawGridCount = 50
    /**
     * Counts label columns at 25 per second, e.g. the default 750 covers 30 seconds, and setData
     * recomputes it.
     */
    private var columnGridCount = 750
    private var convertedData: List<PointF>? = null
    /**
     * Height of one grid row, e.g. a 265 px view with a 15 px strip gives (265 - 15) / 50 = 5 px.
     */
    private val gridSize
        get() = (viewHeight - bottomSpace) / rawGridCount
    private val path = Path()

    var data: MutableList<Int> = mutableListOf()
    var frequency = 250

    init {
        gridLinePaint = Paint().apply {
            color = Color.parseColor("#e6e6e6")
            strokeWidth = 2f
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }

        darkerGridLinePaint = Paint().apply {
            color = Color.parseColor("#cccccc")
            strokeWidth = 2f
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }

        textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#cccccc")
            style = Paint.Style.FILL
            strokeWidth = 3.0f
            textSize = UIKit.getDp(14f)
            isFilterBitmap = true
            textAlign = Paint.Align.LEFT
        }

        linePaint = Paint().apply {
            color = ResKit.forAttrColor(context, R.attr.label_error)
            strokeWidth = UIKit.getDp(1.5f)
            strokeCap = Paint.Cap.SQUARE
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }

        clearPaint = Paint(Paint.DITHER_FLAG).apply {
            color = ResKit.forAttrColor(context, R.attr.windowBg_1)
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        strokePaint = Paint().apply {
            color = forColor(R.color.divider_1)
            //描绘型
            style = Paint.Style.STROKE
            //抗锯齿效果
            isAntiAlias = true
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Stored sizes feed gridSize and every drawing method; before the first measure the height
        // is 0, so a Path built then is not scaled to the view.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // A null canvas means there is nothing to draw on, so the method returns.
        canvas ?: return

        // Drawing order is border, grid, trace, then labels, so the label strip's fill covers
        // whatever the trace and grid draw below the grid.
        drawRoundRect(canvas)

        drawVerticalGridLine(canvas)

        if (horizontalGridLineEnable) {
            drawHorizontalGridLine(canvas)
        }

        drawEcgDiagram(canvas)

        if (labelEnable) {
            drawLabels(canvas)
        }
    }

    /**
     * 绘制圆角矩形框
     */
    private fun drawRoundRect(canvas: Canvas) {
        canvas.drawRoundRect(
            0f,
            0f,
            viewWidth,
            viewHeight,
            UIKit.getDp(5f),
            UIKit.getDp(5f),
            strokePaint
        )
    }

    /**
     * 绘制垂直网格线(将宽度五等分)
     */
    private fun drawVerticalGridLine(canvas: Canvas) {
        // Only the four inner lines are drawn, at 1/5 through 4/5 of the width, because the border
        // already marks the edges.
        val lineSpace = viewWidth / 5
        var i = 1
        while (i < 5) {
            canvas.drawLine(lineSpace * i, 0f, lineSpace * i, viewHeight, gridLinePaint)
            ++i
        }
    }

    /**
     * 绘制水平网格线
     */
    private fun drawHorizontalGridLine(canvas: Canvas) {
        var i = 0
        val width = viewWidth
        while (i <= rawGridCount) {
            // Every fifth row line, including the first and last of the 51 lines, uses the darker
            // paint, and the rest use the light paint.
            if (i % 25 == 0) {
                canvas.drawLine(0f, gridSize * i, width, gridSize * i, darkerGridLinePaint)
            } else if (i % 5 == 0) {
                canvas.drawLine(0f, gridSize * i, width, gridSize * i, darkerGridLinePaint)
            } else {
                canvas.drawLine(0f, gridSize * i, width, gridSize * i, gridLinePaint)
            }
            ++i
        }
    }

    private fun drawEcgDiagram(canvas: Canvas) {
        canvas.drawPath(path, linePaint)
    }

    private fun drawLabels(canvas: Canvas) {
        val height = viewHeight
        // Equals viewHeight minus bottomSpace, the top of the label strip.
        val labelTop = gridSize * rawGridCount
        // The fill starts 1 px below labelTop so the last grid line stays visible.
        canvas.drawRect(Rect(0, labelTop.toInt() + 1, viewWidth.toInt(), height.toInt()), clearPaint)
        var i = 0
        while (i <= columnGridCount) {
            //画时间标签处的刻度线
            if (i % 25 == 0) {
                val x = i * gridSize
                canvas.drawLine(x, labelTop, x, height, darkerGridLinePaint)
                val label = "${i / 25}s"
                textPaint.getTextBounds(label, 0, label.length, textBounds)
                canvas.drawText(label, x + textBounds.height() / 2f, height, textPaint)
            }
            ++i
        }
    }

    fun setData(frequency: Int, data: MutableList<Int>) {
        // With an empty list the previous data and Path are kept unchanged.
        if (data.isEmpty()) return
        this.data = data
        this.frequency = frequency
        // Duration is rounded to whole seconds with at least 15, e.g. 2600 samples at 250 Hz give
        // 10.4 + 0.5 = 10, raised to 15, which is 375 columns.
        columnGridCount = (data.size.toFloat() / frequency + 0.5f).toInt()
        columnGridCount = if (columnGridCount < 15) 15 else columnGridCount
        columnGridCount *= 25
        path.reset()
        // The baseline sits 25 rows down, in the middle of the 50-row grid.
        val cyclicAxis = 25 * gridSize
        //每单位数值对应的像素数，取负值使数值越大越靠上
        val rate = -cyclicAxis / 900
        // Each sample moves right by 75 rows' width per second, e.g. 5 px rows at 250 Hz give 1.5
        // px per sample.
        val interval = 75 * gridSize / frequency
        var previousX = 0f
        var previousY = cyclicAxis + data.first() * rate
        path.moveTo(0f, previousY)
        var x: Float
        var y: Float
        data.forEachIndexed { index, i ->
            x = index * interval
            y = cyclicAxis + i * rate
            // Each sample ends a curve at the midpoint between itself and the previous sample,
            // with the previous sample as control point, which smooths corners; the trace
            // therefore stops half a step before the last sample.
            path.quadTo(previousX, previousY, (x + previousX) / 2, (y + previousY) / 2)
            previousX = x
            previousY = y
        }
        // Schedules a redraw and may also be called from a non-UI thread.
        postInvalidate()
    }

    fun clearData() {
        convertedData = null
        // Only the Path is cleared, and data and frequency keep their last values.
        path.reset()
        postInvalidate()
    }

}
