/*
 * A horizontal ruler the user drags to pick a value. State is an integer tick index plus a pixel
 * offset, and the value is min + index × unit, computed in BigDecimal so steps such as 0.1 do not
 * drift. Drags and flings go through moveTo, which clamps the offset and rounds it to the nearest
 * tick. The value listener is notified only when that tick index changes, and on release the
 * offset snaps to index × scaleGap. Until setValue with a range is called, the ruler runs from 0
 * to 100 in steps of 1.
 */
package com.mellabex.health.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import com.mellabex.health.R
import com.zenlenix.jkit.ResKit
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 水平刻度尺：拖动刻度选值，值按 unit 步进，限定在 [min, max]，每 preCount 格一根长刻度并标数字。
 */
class RulerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var minValue = BigDecimal.ZERO
    private var unitValue = BigDecimal.ONE
    private var preCount = 10
    /**
     * Index of the last tick, so there are stepCount + 1 ticks.
     */
    private var stepCount = 100
    private var index = 0
    /** 刻度已滑过的像素，index * scaleGap 为停稳的位置 */
    private var offset = 0f

    private val scaleGap: Float
    private val scalePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val density = resources.displayMetrics.density

    private val scroller = OverScroller(context)
    private var velocityTracker: VelocityTracker? = null
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var lastX = 0f

    /**
     * Called with the new value each time the tick index changes, whether by drag, fling or
     * setValue.
     */
    @set:JvmName("assignOnValueChangedListener")
    var onValueChangedListener: ((Float) -> Unit)? = null
    /**
     * Receives true when a touch starts, and false when it ends or is cancelled.
     */
    private var onViewDragListener: ((Boolean) -> Unit)? = null

    /** 当前选中的值 */
    @get:JvmName("currentValueOf")
    val currentValue: Float
        get() = valueAt(index)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RulerView, defStyleAttr, 0)
        scaleGap = a.getDimension(R.styleable.RulerView_rulerScaleGap, 10 * density)
        scalePaint.color = a.getColor(R.styleable.RulerView_rulerScaleColor, ResKit.forAttrColor(context, R.attr.text_4))
        scalePaint.strokeWidth = density
        indicatorPaint.color =
            a.getColor(R.styleable.RulerView_rulerIndicatorColor, ResKit.forAttrColor(context, R.attr.theme_color))
        indicatorPaint.strokeWidth = 3 * density
        indicatorPaint.strokeCap = Paint.Cap.ROUND
        textPaint.color = a.getColor(R.styleable.RulerView_rulerTextColor, ResKit.forAttrColor(context, R.attr.text_4))
        textPaint.textSize = a.getDimension(R.styleable.RulerView_rulerTextSize, 12 * density)
        a.recycle()
    }

    fun getCurrentValue(): Float = currentValue

    fun setOnValueChangedListener(listener: (Float) -> Unit) {
        onValueChangedListener = listener
    }

    fun setOnViewDragListener(listener: (Boolean) -> Unit) {
        onViewDragListener = listener
    }

    /**
     * @param start 最小值 @param end 最大值 @param normal 初始值 @param precision 每格的值
     * @param scaleCount 每根长刻度之间的格数
     */
    fun setValue(start: Float, end: Float, normal: Float, precision: Float, scaleCount: Int) {
        // Floats go through their string form, so 0.1f becomes exactly 0.1 rather than its binary
        // expansion.
        minValue = BigDecimal(start.toString())
        unitValue = BigDecimal(precision.toString())
        preCount = scaleCount.coerceAtLeast(1)
        // Steps are floored, so an end that falls between steps is cut back: start 0, end 1.05 and
        // precision 0.1 give 10 steps and a top value of 1.0. Precision must be non-zero, because
        // BigDecimal division by zero throws.
        stepCount = BigDecimal(end.toString()).subtract(minValue).divide(unitValue, 0, RoundingMode.FLOOR).toInt()
            .coerceAtLeast(0)
        // Resetting index to -1 makes the following setValue notify the listener even when the
        // tick index turns out the same.
        index = -1
        setValue(normal)
    }

    /** 移到最接近 value 的刻度（超出范围时取边界） */
    fun setValue(value: Float) {
        // Stops any fling, so computeScroll does not move the ruler away afterwards.
        scroller.forceFinished(true)
        // Rounds to the nearest tick, half up, then clamps to the range. With min 3 and unit 0.5,
        // value 4.26 gives 2.52, which becomes tick 3, so the ruler shows 4.5.
        val target = BigDecimal(value.toString()).subtract(minValue).divide(unitValue, 0, RoundingMode.HALF_UP)
            .toInt().coerceIn(0, stepCount)
        offset = target * scaleGap
        updateIndex(target)
        invalidate()
    }

    private fun valueAt(i: Int): Float = minValue.add(unitValue.multiply(BigDecimal(i))).toFloat()

    private fun updateIndex(i: Int) {
        if (i == index) return
        index = i
        onValueChangedListener?.invoke(currentValue)
    }

    private fun moveTo(px: Float) {
        // The offset is clamped to the ruler's span and rounded to the nearest tick. With scaleGap
        // 20, an offset of 47 gives index 2, since 2.35 rounds down.
        offset = px.coerceIn(0f, stepCount * scaleGap)
        updateIndex((offset / scaleGap).roundToInt())
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        // One tracker per gesture, obtained on first use and recycled on up or cancel.
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                lastX = event.x
                // Keeps scrolling parents from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                onViewDragListener?.invoke(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // 手指左移，刻度左移，值变大
                moveTo(offset + lastX - event.x)
                lastX = event.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val vx = tracker.xVelocity
                // A fast enough release flings; a cancel or a slow release snaps to the current
                // tick instead.
                if (event.actionMasked == MotionEvent.ACTION_UP && abs(vx) > minFling) {
                    // Velocity is negated because a leftward swipe (negative vx) must increase the
                    // offset; the fling is bounded to the ruler's span.
                    scroller.fling(offset.toInt(), 0, -vx.toInt(), 0, 0, (stepCount * scaleGap).toInt(), 0, 0)
                    postInvalidateOnAnimation()
                } else {
                    moveTo(index * scaleGap)
                }
                tracker.recycle()
                velocityTracker = null
                parent?.requestDisallowInterceptTouchEvent(false)
                onViewDragListener?.invoke(false)
            }
        }
        return true
    }

    override fun computeScroll() {
        // Each frame moves to the fling position, and when the fling ends the ruler snaps to the
        // tick it stopped nearest.
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.currX.toFloat())
            if (scroller.isFinished) moveTo(index * scaleGap) else postInvalidateOnAnimation()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height defaults to 64dp unless the parent fixes it.
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((64 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val top = paddingTop.toFloat()
        val shortLen = (height - paddingTop - paddingBottom) * 0.25f
        // 只画可见的刻度
        val first = ((offset - centerX) / scaleGap).toInt().coerceAtLeast(0)
        val last = ((offset + centerX) / scaleGap).toInt() + 1
        for (i in first..minOf(last, stepCount)) {
            // Each tick is placed by its distance from the current offset, so the selected tick
            // always lands under the centre indicator.
            val x = centerX + i * scaleGap - offset
            val isLong = i % preCount == 0
            canvas.drawLine(x, top, x, top + if (isLong) shortLen * 2 else shortLen, scalePaint)
            if (isLong) {
                // Labels use the same BigDecimal arithmetic with trailing zeros stripped, so 1.50
                // shows as 1.5 and 2.0 as 2.
                val label = minValue.add(unitValue.multiply(BigDecimal(i))).stripTrailingZeros().toPlainString()
                canvas.drawText(label, x, top + shortLen * 2 + textPaint.textSize * 1.2f, textPaint)
            }
        }
        // The indicator is drawn last, so it lies over the ticks and reaches a little below a long
        // tick.
        canvas.drawLine(centerX, top, centerX, top + shortLen * 2.4f, indicatorPaint)
    }
}
