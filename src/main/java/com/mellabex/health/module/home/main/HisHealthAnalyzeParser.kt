/*
 * Parses the report response body into a `HisHealthAnalyze` array.
 */
package com.mellabex.health.module.home.main

import com.mellabex.health.entity.HisHealthAnalyze
import com.mellabex.health.network.ResultBodyArrayParser

class HisHealthAnalyzeParser : ResultBodyArrayParser<HisHealthAnalyze>()
