/*
 * Parses the response body's data into a RagingSummary for the detail screen.
 */
package com.mellabex.health.module.data.spo2h

import com.mellabex.health.entity.RagingSummary
import com.mellabex.health.network.ResultBodyDataParser

class Spo2hRagingSummaryParser : ResultBodyDataParser<RagingSummary>()
