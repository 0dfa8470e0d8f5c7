package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.entity.RagingSummary
import com.mellabex.health.network.ResultBodyDataParser

/**
 * 血糖报警汇总结果
 */
class RagingSummaryParser : ResultBodyDataParser<RagingSummary>()
