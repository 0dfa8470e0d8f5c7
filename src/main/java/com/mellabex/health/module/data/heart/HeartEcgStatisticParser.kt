package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.HeartEcgStatistic
import com.mellabex.health.network.ResultBodyDataParser

/**
 * 心电数据统计
 */
class HeartEcgStatisticParser : ResultBodyDataParser<HeartEcgStatistic>()
