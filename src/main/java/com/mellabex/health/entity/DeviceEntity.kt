package com.mellabex.health.entity

/**
i10
 */
const val i10_SERIES_PRODUCT = "GUANXIN-I10"


/**
MF2
 */
const val MF2_SERIES_PRODUCT = "IBEN-MF2"


/**
M3
 */
const val M3_SERIES_PRODUCT = "IBEN-A1000"

/**
Jiai
 */
const val JI_AI_SERIES_PRODUCT = "IBEN-L18"
