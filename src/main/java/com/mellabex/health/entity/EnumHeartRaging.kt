/*
 * Maps heart-rhythm result codes to a label and colour resource for ECG display. Its codes match
 * the same-named rhythm entries in EnumPPGRaging, but it has no risk sub-grades. Declaration order
 * is not code order, so ordinals cannot be used to compare or sort codes.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

enum class EnumHeartRaging(val gradeCode: Int, val labelRes: Int, val colorRes: Int) {

    NOISE(59999, R.string.ecg_noise, R.color.divider_1), //噪声 或 不确定
    NORMAL(60000, R.string.rhythm_normal, R.color.label_normal), //正常

    TOO_FAST(61001, R.string.tachycardia, R.color.label_1), //心动过速
    TOO_LOW(61002, R.string.bradycardia, R.color.label_1), //心动过缓

    /**
     * 62000 uses the generic uncertainty label, while NOISE at 59999 gets its own ecg_noise label
     * and a divider colour.
     */
    UNKNOWN(62000, R.string.uncertainty, R.color.label_1), //不确定
    SINUS_RHYTHM(63000, R.string.sinus_rhythm, R.color.label_normal), //窦性心律
    ARRHYTHMIA(64000, R.string.arrhythmia, R.color.label_1), //心律不齐

    SUPRAVENTRICULAR_PREMATURE_BEATS(68000, R.string.supraventricular_premature_beats, R.color.label_warning2), //室上性早搏
    ATRIAL_PREMATURE_BEATS(68100, R.string.atrial_premature_beats, R.color.label_warning2), //房性早搏
    VENTRICULAR_PREMATURE_BEATS(68200, R.string.ventricular_premature_beats, R.color.label_warning2), //室性早搏
    /**
     * 68204 keeps the ventricular 682xx prefix but carries the generic suspected-premature-beat
     * label.
     */
    SUSPECTED_VENTRICULAR_PREMATURE_BEATS(68204, R.string.suspected_premature_beat, R.color.label_warning2), //疑似早搏

    AF(69000, R.string.af, R.color.label_error), //房颤
    SUSPECTED_AF(69001, R.string.suspected_atrial_fibrillation, R.color.label_error), //疑似房颤
    IRREGULAR(71001, R.string.irregular_heart_rate, R.color.label_1), //不规整心率
}
