/*
 * Maps each integer status code to a string label and a pair of text and background colour
 * resources for display.
 */
package com.mellabex.health.entity

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.mellabex.health.R

/**
 * Each entry's status equals its ordinal, 0 through 4; no lookup by status is defined here.
 */
enum class FamilyRiskStatus(
    val status: Int,
    @StringRes val labelResId: Int,
    @ColorRes val colorResId: Int,
    @ColorRes val bgColorResId: Int
) {
    UNKNOWN(0, R.string.un_record, R.color.label_unknown, R.color.label_unknown_bg),

    NORMAL(1, R.string.normal_data, R.color.label_normal, R.color.label_normal_bg),

    ABNORMAL(2, R.string.abnormal, R.color.label_error, R.color.label_error_bg),

    SUB_HEALTH(3, R.string.sub_health, R.color.label_warning, R.color.label_warning_bg),

    /**
     * MODELING reuses UNKNOWN's colours, so only its label tells the two apart.
     */
    MODELING(4, R.string.modeling, R.color.label_unknown, R.color.label_unknown_bg),
}
