package com.mellabex.health.entity

/**
 * @Description: 推送内容
 */
data class PushContent(
        /**
         * *1:用户信息 ,2:计步数据,3:心率数据,4:心率异常 ,5:血压数据 ,6:睡眠数据 ,7:连续血压数据,8:血氧, 
         * *9:运动数据 ,10:闹钟信息 ,11:点阵运动状态, 12:PPG数据 ,13：呼吸频率 ,14:室颤
         */
        val pushType: Int,
        val longParam1: Long,
        val longParam2: Long,
        val intParam1: Int,
        val intParam2: Int,
        val stringParam1: String?,
        val stringParam2: String?
)
