/*
 * Maps a numeric risk status from 0 to 5 to a label colour, a background gradient, a label string
 * and a circular progress drawable. Unlike RiskStatusHealthTheme, the colour comes before the
 * background in the constructor, so entries must pass their arguments in this order.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

/**风险状态主题*/
enum class RiskStatusTheme(
        val status: Int,
        val colorResId: Int,
        val bgResId: Int,
        val progressLabelResId: Int,
        val progressBgResId: Int
) {
    /**
     * UNKNOWN, MODELING and DISCONNECT reuse the same colour, background and progress drawable,
     * differing only in their label.
     */
    UNKNOWN(0,
            R.color.label_unknown,
            R.drawable.gradient_bg_primary,
            R.string.data_no_enough,
            R.drawable.gradient_circle_unknown_progress_bar),
    /**
     * NORMAL uses a home-style label string, not the one RiskStatusHealthTheme uses.
     */
    NORMAL(1,
            R.color.label_normal,
            R.drawable.gradient_bg_normal,
            R.string.abnormal_unseen_home_style,
            R.drawable.gradient_circle_normal_progress_bar),
    ABNORMAL(2,
            R.color.label_error,
            R.drawable.gradient_bg_error,
            R.string.abnormal,
            R.drawable.gradient_circle_error_progress_bar),
    SUB_HEALTH(3,
            R.color.label_warning,
            R.drawable.gradient_bg_warning,
            R.string.sub_health,
            R.drawable.gradient_circle_warning_progress_bar),
    MODELING(4,
            R.color.label_unknown,
            R.drawable.gradient_bg_primary,
            R.string.modeling,
            R.drawable.gradient_circle_unknown_progress_bar),
    DISCONNECT(5,
            R.color.label_unknown,
            R.drawable.gradient_bg_primary,
            R.string.no_bind,
            R.drawable.gradient_circle_unknown_progress_bar);
}
