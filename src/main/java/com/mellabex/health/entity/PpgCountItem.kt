package com.mellabex.health.entity

/**
 * @Description: PPG上传信息
 */
data class PpgCountItem(
        /* 类型:正常 */
        val normal: Int,
        /* 类型:心动过速 */
        val highRate: Int,
        /* 类型:心动过缓 */
        val lowRate: Int,
        /* 类型:心律不齐 */
        val irregular: Int,
        /* 类型:早搏 */
        val prematureBeats: Int,
        /* 类型:中轻度早搏 */
        val middlePrematureBeats: Int,
        /* 类型:重度早搏 */
        val highPrematureBeats: Int,
        /* 类型:房颤 */
        val af: Int,


        val assessTime: Long,
        val groupTime: String,
        val minHr: Double,
        val maxHr: Double,
        val avgHeart: Double
)
