/*
 * Draws candles with the usual shadow line from high to low, and the body from open to close as a
 * rounded rectangle with fully round ends. All values are scaled by the animator's Y phase, so
 * candles grow during animation. The body reuses the inherited mBodyRect and mRenderPaint. The
 * paint's style is set back to fill at the end, because the paint is shared with other drawing.
 */
package com.mellabex.health.view

import android.graphics.Canvas
import android.graphics.Paint
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.interfaces.dataprovider.CandleDataProvider
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet
import com.github.mikephil.charting.renderer.CandleStickChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * 圆角蜡烛：影线照常，实体（开到收）画成两端为半圆的圆角矩形，开收相等时画一个圆点。
 */
class RoundRectCandleStickChartRenderer(
    chart: CandleDataProvider,
    animator: ChartAnimator,
    viewPortHandler: ViewPortHandler
) : CandleStickChartRenderer(chart, animator, viewPortHandler) {

    override fun drawDataSet(c: Canvas, dataSet: ICandleDataSet) {
        val trans = mChart.getTransformer(dataSet.axisDependency)
        val phase = mAnimator.phaseY
        val space = dataSet.barSpace
        for (j in 0 until visibleCount(dataSet)) {
            val e = dataSet.getEntryForIndex(j)
            val x = trans.xToPixel(e.x)
            // A candle whose centre is off screen is skipped entirely, shadow included.
            if (!mViewPortHandler.isInBoundsX(x)) continue
            val open = e.open * phase
            val close = e.close * phase
            mRenderPaint.style = Paint.Style.STROKE
            mRenderPaint.strokeWidth = dataSet.shadowWidth
            mRenderPaint.color = dataSet.shadowColor
            c.drawLine(x, trans.yToPixel(e.high * phase), x, trans.yToPixel(e.low * phase), mRenderPaint)
            // The body spans one x unit less barSpace on each side, so with barSpace 0.1 a candle
            // at x 3 spans 2.6 to 3.4; its top is the larger of open and close.
            mBodyRect.set(e.x - 0.5f + space, maxOf(open, close), e.x + 0.5f - space, minOf(open, close))
            trans.rectValueToPixel(mBodyRect)
            mRenderPaint.strokeWidth = 1f
            // Falling candles use the decreasing colour and style, and rising ones the increasing
            // pair. Equal open and close use the neutral colour, always filled.
            when {
                open > close -> {
                    mRenderPaint.color = dataSet.decreasingColor
                    mRenderPaint.style = dataSet.decreasingPaintStyle
                }
                open < close -> {
                    mRenderPaint.color = dataSet.increasingColor
                    mRenderPaint.style = dataSet.increasingPaintStyle
                }
                else -> {
                    mRenderPaint.color = dataSet.neutralColor
                    mRenderPaint.style = Paint.Style.FILL
                }
            }
            val radius = mBodyRect.width() / 2f
            // A body shorter than its width is grown evenly up and down to a full circle. A
            // 20px-wide body 6px tall grows 7px each way to 20px, so an equal open and close draws
            // a round dot.
            if (mBodyRect.height() < radius * 2) mBodyRect.inset(0f, -(radius * 2 - mBodyRect.height()) / 2f)
            c.drawRoundRect(mBodyRect, radius, radius, mRenderPaint)
        }
        mRenderPaint.style = Paint.Style.FILL
    }
}
