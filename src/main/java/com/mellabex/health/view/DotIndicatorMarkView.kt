/*
 * Draws a chart marker centred on the highlighted point. getOffset shifts the layout up and left
 * by half its size, and the per-point override returns that same offset. As a result, the
 * library's edge clamping never moves the dot off its point.
 */
package com.mellabex.health.view

import android.content.Context
import androidx.annotation.LayoutRes
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.utils.MPPointF

/**
 * 选中点的圆点标记：布局（一个圆点）的中心画在选中点上。
 */
class DotIndicatorMarkView(context: Context, @LayoutRes layoutRes: Int) : MarkerView(context, layoutRes) {

    override fun getOffset(): MPPointF = MPPointF(-width / 2f, -height / 2f)

    /** 圆点始终居中于选中点，不随图表边界挪动 */
    override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF = offset
}
