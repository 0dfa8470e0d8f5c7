/*
 * Maps each theme to an integer themeType, a top gradient background drawable and a packed ARGB
 * text background color.
 */
package com.mellabex.health.entity

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.mellabex.health.R

/**
 * 健康风险主题
 *
 * @param bgResId 背景图
 * @param textBgColor 文字背景色
 */
enum class HealthBoxTheme(val themeType: Int, @DrawableRes val bgResId: Int, @ColorInt val textBgColor: Int) {
    /**
     * Color.parseColor reads #AARRGGBB, so the 0x14 alpha makes this color mostly transparent.
     */
    UNKNOWN(0, R.drawable.gradient_bg_unknown_top_r10, Color.parseColor("#140027C2")), // 健康状态未知
    /**
     * The themeType values run from 0 to 6 in declaration order, so each equals its ordinal.
     */
    NORMAL(1, R.drawable.gradient_bg_normal_top_r10, Color.parseColor("#FF57B46C")), // 结果正常
    WARN(2, R.drawable.gradient_bg_warn_top_r10, Color.parseColor("#FFE29331")),
    WARN2(3, R.drawable.gradient_bg_warn2_top_r10, Color.parseColor("#FFCE9432")),
    ERROR(4, R.drawable.gradient_bg_error_top_r10, Color.parseColor("#FFEB8559")),
    ERROR2(5, R.drawable.gradient_bg_error2_top_r10, Color.parseColor("#FFDD6954")),
    ERROR3(6, R.drawable.gradient_bg_warn_over1_top_r10, Color.parseColor("#FFE19D34"));
}
