package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.Ecg
import com.mellabex.health.network.ResultBodyDataParser

/**
 * 把返回的心电数据转成 Ecg 实例的 parser
 */
class EcgDataParser : ResultBodyDataParser<Ecg>()
