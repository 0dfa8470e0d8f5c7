/*
 * Maps a numeric risk status to a background drawable, a colour and a label string resource for
 * health-theme display.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

enum class RiskStatusHealthTheme(
    val status: Int,
    val bgResId: Int,
    val colorResId: Int,
    val labelResId: Int
) {
    /**
     * UNKNOWN, MODELING and DISCONNECT share the primary background and the unknown colour; only
     * their labels differ.
     */
    UNKNOWN(0, R.drawable.gradient_bg_primary, R.color.unknown_bg_start, R.string.data_no_enough_single_line),
    NORMAL(1, R.drawable.gradient_bg_normal, R.color.normal_bg_start, R.string.abnormal_unseen),
    ABNORMAL(2, R.drawable.gradient_bg_error, R.color.error_bg_start, R.string.abnormal),
    SUB_HEALTH(3, R.drawable.gradient_bg_warning, R.color.warn_bg_start, R.string.sub_health),
    MODELING(4, R.drawable.gradient_bg_primary, R.color.unknown_bg_start, R.string.modeling),
    DISCONNECT(5, R.drawable.gradient_bg_primary, R.color.unknown_bg_start, R.string.no_bind);

}
