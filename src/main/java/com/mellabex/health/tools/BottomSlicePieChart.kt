/*
 * Subclasses PieChart so that setMaxAngle stores the given angle directly, skipping the base
 * class's range clamp and allowing any maximum angle.
 */
package com.mellabex.health.tools

import android.content.Context
import android.util.AttributeSet

import com.github.mikephil.charting.charts.PieChart

/**
 * 直接设置最大圆心角度，不做范围限制
 */
class BottomSlicePieChart @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : PieChart(context, attrs, defStyleAttr) {
    override fun setMaxAngle(maxangle: Float) {
        mMaxAngle = maxangle
    }
}
