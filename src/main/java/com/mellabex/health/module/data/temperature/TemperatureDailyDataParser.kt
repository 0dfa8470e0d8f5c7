/*
 * Parses the response body as an array of ModuleData entries.
 */
package com.mellabex.health.module.data.temperature

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

class TemperatureDailyDataParser : ResultBodyArrayParser<ModuleData>()
