/*
 * Draws a horizontal bar split into coloured segments whose widths follow each segment's
 * lengthRatio, with optional labels underneath. One segment can be marked by a downward triangle
 * and full opacity. Callers pass one of the companion preset lists, or their own list, to
 * setBarList, which triggers a redraw. onMeasure fixes the height from the text size and indicator
 * sizes, and drawContent lays out the triangle, bar and labels top to bottom within that height.
 */
package com.mellabex.health.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.entity.StepBar
import com.mellabex.health.tools.forColor

class StepIndicatorBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Shared preset segment lists. They are mutable and live in the companion object, so a change
     * to one is seen by every view that later receives it.
     */
    companion object {
        val bmiStepBarList = mutableListOf(
            StepBar(Color.parseColor("#FF5B9FE7")),
            StepBar(Color.parseColor("#FF7CDFA2")),
            StepBar(Color.parseColor("#FFFBE248")),
            StepBar(Color.parseColor("#FFF3BC62")),
            StepBar(Color.parseColor("#FFEA7454")),
            StepBar(Color.parseColor("#FFBE2C1F"))
        )

        val tempBarList = mutableListOf(
            StepBar(forColor(R.color.theme), lengthRatio = 1),
            StepBar(forColor(R.color.label_normal), lengthRatio = 2),
            StepBar(forColor(R.color.label_error), lengthRatio = 3)
        )

        val bsBarList = mutableListOf(
            StepBar(forColor(R.color.theme), lengthRatio = 1),
            StepBar(forColor(R.color.label_normal), lengthRatio = 2),
            StepBar(forColor(R.color.label_error), lengthRatio = 3)
        )

        val bfBarList = mutableListOf(
            StepBar(forColor(R.color.theme)),
            StepBar(forColor(R.color.label_normal)),
            StepBar(forColor(R.color.label_warning)),
            StepBar(forColor(R.color.label_error))
        )

        val bpBarList = mutableListOf(
            StepBar(forColor(R.color.theme)),
            StepBar(forColor(R.color.label_normal)),
            StepBar(forColor(R.color.label_warning)),
            StepBar(forColor(R.color.label_warning2)),
            StepBar(forColor(R.color.label_warning3)),
            StepBar(forColor(R.color.label_error))
        )

        val spo2BarList = mutableListOf(
            StepBar(forColor(R.color.label_error)),
            StepBar(forColor(R.color.label_warning), lengthRatio = 2),
            StepBar(forColor(R.color.label_normal))
        )

        val bfStepBarList = mutableListOf(
            StepBar(Color.parseColor("#FFF3BC62")),
            StepBar(Color.parseColor("#FF7CDFA2")),
            StepBar(Color.parseColor("#FFFBE248")),
            StepBar(Color.parseColor("#FFF3A862")),
            StepBar(Color.parseColor("#FFBE2C1F"))
        )
    }

    private var viewHeight: Float = 0f
    private var viewWidth: Float = 0f

    /**
     * Until setBarList is called, a single divider-coloured segment fills the whole width.
     */
    private var stepBarList: MutableList<StepBar> = mutableListOf(StepBar(forColor(R.color.divider_1)))
    /**
     * An index of -1 matches no segment: no triangle is drawn and every segment stays at alpha 50.
     */
    private var indicatorPosition = -1

    private val indicatorHeight = UIKit.getDp(8f)
    private val distance = UIKit.getDp(4f)

    private val textRect = Rect()

    private val drawTextSize: Float = UIKit.getDp(10f)
    private val textPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = UIKit.getDp(1f)
        textSize = drawTextSize
        textAlign = Paint.Align.LEFT
        color = ResKit.forAttrColor(context, R.attr.text_4)
    }

    private val indicatorBarPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ResKit.forAttrColor(context, R.attr.text_1)
    }

    private val barPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val indicatorPath: Path = Path()

    /**
     * Copies the list itself but not the StepBar items, so later changes to a preset list do not
     * reach this view.
     */
    fun setBarList(list: List<StepBar>, indicatorPosition: Int = -1) {
        this.stepBarList = list.toMutableList()
        this.indicatorPosition = indicatorPosition
        invalidate()
    }

    private fun drawContent(canvas: Canvas) {
        // Total of all ratios, used to turn each ratio into a share of the width. An empty list
        // skips both loops.
        var sum = 0
        for (item in stepBarList) {
            sum += item.lengthRatio
        }
        val r = viewHeight / 2
        // The triangle takes the top indicatorHeight, a gap of distance follows, and the bar is
        // indicatorHeight tall below that.
        val top = indicatorHeight + distance
        val bottom = indicatorHeight * 2 + distance
        var left = 0f
        var right: Float
        var i = 0
        for (item in stepBarList) {
            // With ratios 1, 2, 3 (sum 6) and a 300 px width, the segments are 50, 100 and 150 px
            // wide.
            right = left + viewWidth * item.lengthRatio / sum
            barPaint.color = item.color
            // Alpha is set after the colour because assigning a colour also replaces the paint's
            // alpha.
            if (i == indicatorPosition) {
                barPaint.alpha = 255
            } else {
                barPaint.alpha = 50
            }
            canvas.drawRoundRect(left, top, right, bottom, r, r, barPaint)
            // Null or empty labels are skipped. Other labels are centred on their segment, with
            // the baseline one distance above the bottom.
            item.label.apply {
                if (!isNullOrEmpty()) {
                    textPaint.getTextBounds(this, 0, length, textRect)
                    canvas.drawText(
                        this,
                        left + ((right - left) / 2) - textRect.width() / 2,
                        viewHeight - distance,
                        textPaint
                    )
                }
            }
            // The triangle's tip sits at y = indicatorHeight over the segment centre, and its base
            // spans 2 × indicatorHeight at the top edge.
            indicatorPath.reset()
            if (i == indicatorPosition) {
                val centerX = left + (right - left) / 2
                indicatorPath.moveTo(centerX, indicatorHeight)
                indicatorPath.lineTo(centerX - indicatorHeight, 0f)
                indicatorPath.lineTo(centerX + indicatorHeight, 0f)
                indicatorPath.close()
                canvas.drawPath(indicatorPath, indicatorBarPaint)
            }
            left = right
            i++
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            drawContent(it)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec).toFloat()
        // Height ignores the height spec: 10 dp of text plus (8 + 4) × 2 dp, which is 34 dp. Width
        // comes from the spec.
        viewHeight = drawTextSize + (indicatorHeight + distance) * 2
        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }
}
