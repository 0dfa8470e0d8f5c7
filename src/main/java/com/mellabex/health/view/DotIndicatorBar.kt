/*
 * Draws a horizontal rounded bar split into equal-width coloured segments, one per StepBar. Each
 * non-empty label is centred under its segment, and a ringed dot sits over the selected segment.
 * Callers pass a list and an index to setIndicatorBar, which stores both and invalidates. onDraw
 * then paints the bar, the labels and the dot in that order, so the dot lands on top. A negative
 * index means no selection: the bar and labels are drawn at half alpha and no dot is drawn.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.entity.StepBar
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString

class DotIndicatorBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Selected segment, where negative means none. When non-negative it must be below
     * stepBarList.size, because drawIndicationPoint indexes the list with it.
     */
    private var indicatorIndex = -1
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f
    private val barHeight = UIKit.getDp(10f)
    /**
     * Raw pixel allowance for the label row, used only in the measured height; labels are actually
     * drawn at textPaint's own 10dp size.
     */
    private val textSize = 22f
    private val textBounds = Rect()
    private val marginVertical = UIKit.getDp(5f)
    private var stepBarList: List<StepBar> = mutableListOf(StepBar(forColor(R.color.divider_1)))

    private val barPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        // SRC_IN keeps each segment only where the rounded background already has pixels in the
        // layer, so the square segment rectangles take on its rounded ends.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    private val bgPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ResKit.forAttrColor(context, R.attr.theme_color)
    }

    private val inCirclePaint = Paint().apply {
        isAntiAlias = true
        color = forColor(R.color.label_3)
        // SRC_IN limits the coloured inner dot to pixels already covered by the outer circle drawn
        // just before it in the same layer.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    private val outCirclePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = 2f
        elevation = 2f
        setShadowLayer(5f, 0f, 0f, forColor(R.color.gray))
        style = Paint.Style.FILL_AND_STROKE
        color = forColor(R.color.windowBg_1)
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = UIKit.getDp(1f)
        textSize = UIKit.getDp(10f)
        textAlign = Paint.Align.LEFT
        color = ResKit.forAttrColor(context, R.attr.text_4)
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
    }

    /**
     * Preset lists for callers to pass to setIndicatorBar; nothing in this view reads them itself.
     */
    val bmiStepList =
        mutableListOf(
            StepBar(Color.parseColor("#FF5B9FE7"), forString(R.string.too_low)),
            StepBar(Color.parseColor("#FF7CDFA2"), forString(R.string.normal)),
            StepBar(Color.parseColor("#FFFBE248"), forString(R.string.bmi_over_weight)),
            StepBar(Color.parseColor("#FFF3BC62"), forString(R.string.bmi_fat)),
            StepBar(Color.parseColor("#FFEA7454"), forString(R.string.bmi_severe)),
            StepBar(Color.parseColor("#FFBE2C1F"), forString(R.string.bmi_extreme))
        )

    val bfStepList =
        mutableListOf(
            StepBar(Color.parseColor("#FFF3BC62"), forString(R.string.abnormal)),
            StepBar(Color.parseColor("#FF7CDFA2"), forString(R.string.normal)),
            StepBar(Color.parseColor("#FFFBE248"), forString(R.string.moderate_risk)),
            StepBar(Color.parseColor("#FFF3A862"), forString(R.string.high_risk_bf)),
            StepBar(Color.parseColor("#FFBE2C1F"), forString(R.string.bf_extreme_risk)),
        )

    fun setIndicatorBar(list: List<StepBar>, index: Int) {
        this.stepBarList = list
        this.indicatorIndex = index
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        // Height ignores the spec: it is the bar, a margin above and below it, and room for the
        // label row.
        viewHeight = barHeight + marginVertical * 2 + textSize + 24f
        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        drawBar(canvas)
        drawText(canvas)
        drawIndicationPoint(canvas)
    }

    private fun drawText(canvas: Canvas) {
        stepBarList.forEachIndexed { index, stepBar ->
            if (stepBar.label.isNotEmpty()){
                textPaint.getTextBounds(stepBar.label, 0, stepBar.label.length, textBounds)
                textPaint.alpha = if (indicatorIndex < 0) 128 else 255
                // Example: width 600 with six steps gives 100px segments, so label 2 is centred at
                // 600/6*2.5 = 250 minus half its measured width.
                canvas.drawText(
                    stepBar.label,
                    viewWidth / stepBarList.size * (index + 0.5f) - textBounds.width() / 2,
                    marginVertical + barHeight + textBounds.height() / 2 + 24f,
                    textPaint
                )
            }
        }
    }

    private fun drawIndicationPoint(canvas: Canvas) {
        if (indicatorIndex < 0) return
        canvas.saveLayer(0f, 0f, viewWidth, viewHeight, null)
        // Dot centre uses the same segment-centre formula as the labels and sits on the bar's
        // vertical middle.
        val halfWidth = viewWidth / stepBarList.size * (indicatorIndex + 0.5f)
        val halfHeight = barHeight / 2 + marginVertical
        inCirclePaint.color = stepBarList[indicatorIndex].color
        // Outer circle is 6px larger in radius than the inner one and carries the shadow, forming
        // a ring around the coloured dot.
        canvas.drawCircle(halfWidth, halfHeight, barHeight / 2 + 6, outCirclePaint)
        canvas.drawCircle(halfWidth, halfHeight, barHeight / 2, inCirclePaint)
    }

    private fun drawBar(canvas: Canvas) {
        // The fresh layer gives the SRC_IN segments a destination that holds only the background
        // shape.
        canvas.saveLayer(0f, 0f, viewWidth, viewHeight, null)
        canvas.drawRoundRect(
            0f,
            marginVertical,
            viewWidth,
            marginVertical + barHeight,
            barHeight / 2,
            barHeight / 2,
            bgPaint
        )
        stepBarList.forEachIndexed { index, stepBar ->
            val left = viewWidth / stepBarList.size * index
            val right = viewWidth / stepBarList.size * (index + 1)
            barPaint.color = stepBar.color
            barPaint.alpha = if (indicatorIndex < 0) 128 else 255
            canvas.drawRect(left, marginVertical, right, marginVertical + barHeight, barPaint)
        }
    }

}
