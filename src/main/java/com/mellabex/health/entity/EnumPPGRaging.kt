/*
 * Maps PPG rhythm result codes to a name string, a text colour and a gradient background drawable.
 * Codes ending in 00 name a category; for premature beats the next three codes are high, medium
 * and low risk, so 68101 is atrial high risk. Backgrounds sort results into gray, green, purple,
 * orange and deep red groups.
 */
package com.mellabex.health.entity

import com.mellabex.health.R

/**
 * gradeName holds a string resource id, not text, and the fields are named colorResId and bgResId,
 * unlike labelRes and colorRes in the other grade enums.
 */
enum class EnumPPGRaging(val gradeCode: Int, val gradeName: Int, val colorResId: Int, val bgResId: Int) {

    /**
     * NOISE and UNCERTAINTY share the gray colour and background and differ only in label.
     */
    NOISE(59999, R.string.ecg_noise, R.color.gray, R.drawable.gradient_ppg_status_gray_bg),     //噪音

    UNCERTAINTY(62000, R.string.uncertainty, R.color.gray, R.drawable.gradient_ppg_status_gray_bg),

    NORMAL(60000, R.string.normal, R.color.label_normal, R.drawable.gradient_ppg_status_green_bg),

    SINUS_RHYTHM(63000, R.string.sinus_rhythm, R.color.label_normal, R.drawable.gradient_ppg_status_green_bg),  //窦性

    HIGH_RATE(61001, R.string.high_hr, R.color.label_1, R.drawable.gradient_ppg_status_purple_bg),        //高频
    LOW_RATE(61002, R.string.low_hr, R.color.label_1, R.drawable.gradient_ppg_status_purple_bg),         //低频
    ARRHYTHMIA(64000, R.string.arrhythmia, R.color.label_1, R.drawable.gradient_ppg_status_purple_bg),                  //心率不齐
    IRREGULAR(71001, R.string.irregular_heart_rate, R.color.label_1, R.drawable.gradient_ppg_status_purple_bg),  //不规则心律

    /**
     * All premature-beat entries from 68000 to 68204 share label_warning and the orange
     * background, so only the label tells them apart.
     */
    SUPRAVENTRICULAR_PREMATURE_BEATS(68000, R.string.supraventricular_premature_beats, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),   //室上性早搏 - 类
    PREMATURE_BEATS_HIGH(68001, R.string.pb_high_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),//室上性早搏-风险高低
    PREMATURE_BEATS_MED(68002, R.string.pb_mid_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),
    PREMATURE_BEATS_LOW(68003, R.string.pb_low_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),

    ATRIAL_PREMATURE_BEATS(68100, R.string.atrial_premature_beats, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg), //房性早搏 - 类
    ATRIAL_PREMATURE_BEATS_HIGH(68101, R.string.atrial_premature_beats_high_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),//房性早搏-风险高低
    ATRIAL_PREMATURE_BEATS_MED(68102, R.string.atrial_premature_beats_mid_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),
    ATRIAL_PREMATURE_BEATS_LOW(68103, R.string.atrial_premature_beats_low_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),

    VENTRICULAR_PREMATURE_BEATS(68200, R.string.ventricular_premature_beats, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),   //室性早搏 - 类
    VENTRICULAR_PREMATURE_BEATS_HIGH(68201, R.string.ventricular_premature_beats_high_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),//室性早搏-风险高低
    VENTRICULAR_PREMATURE_BEATS_MED(68202, R.string.ventricular_premature_beats_mid_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),
    VENTRICULAR_PREMATURE_BEATS_LOW(68203, R.string.ventricular_premature_beats_low_risk, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),

    /**
     * 68204 follows the ventricular 68203 but uses the generic suspected-premature-beat label.
     */
    VENTRICULAR_PREMATURE_BEATS_SUSPECT(68204, R.string.suspected_premature_beat, R.color.label_warning, R.drawable.gradient_ppg_status_orange_bg),       //疑似

    AF(69000, R.string.af, R.color.label_error, R.drawable.gradient_ppg_status_deep_red_bg),
    AF_SUSPECT(69001, R.string.suspected_atrial_fibrillation, R.color.label_error, R.drawable.gradient_ppg_status_deep_red_bg),
    /**
     * AF risk order runs the other way from premature beats: 69002 is low and 69004 high, while
     * 68001 is high and 68003 low.
     */
    AF_LOW(69002, R.string.af_low_risk, R.color.label_error, R.drawable.gradient_ppg_status_deep_red_bg),
    AF_MED(69003, R.string.af_mid_risk, R.color.label_error, R.drawable.gradient_ppg_status_deep_red_bg),
    AF_HIGH(69004, R.string.af_high_risk, R.color.label_error, R.drawable.gradient_ppg_status_deep_red_bg),
}
