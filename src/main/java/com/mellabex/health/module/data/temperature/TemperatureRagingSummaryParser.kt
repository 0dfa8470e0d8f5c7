/*
 * Parses the summary response body into a RagingSummary through the shared body parser.
 */
package com.mellabex.health.module.data.temperature

import com.mellabex.health.entity.RagingSummary
import com.mellabex.health.network.ResultBodyDataParser

class TemperatureRagingSummaryParser : ResultBodyDataParser<RagingSummary>()
