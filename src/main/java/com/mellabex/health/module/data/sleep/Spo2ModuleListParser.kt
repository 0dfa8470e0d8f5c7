/*
 * Parses the response body array into ModuleData items for the SpO2 card request.
 */
package com.mellabex.health.module.data.sleep

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

class Spo2ModuleListParser : ResultBodyArrayParser<ModuleData>()
