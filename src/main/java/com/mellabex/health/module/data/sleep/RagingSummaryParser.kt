/*
 * Binds ResultBodyDataParser to RagingSummary; SleepRagingDetailActivity uses it for the
 * count-info request.
 */
package com.mellabex.health.module.data.sleep

import com.mellabex.health.entity.RagingSummary
import com.mellabex.health.network.ResultBodyDataParser

class RagingSummaryParser : ResultBodyDataParser<RagingSummary>()
