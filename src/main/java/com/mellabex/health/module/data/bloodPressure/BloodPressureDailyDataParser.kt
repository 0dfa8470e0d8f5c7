/*
 * Parses the daily blood pressure response body as a ModuleData array.
 */
package com.mellabex.health.module.data.bloodPressure

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

class BloodPressureDailyDataParser : ResultBodyArrayParser<ModuleData>()
