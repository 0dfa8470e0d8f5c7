/*
 * Declares a ModuleData specialization of ResultBodyArrayParser for module-data responses.
 */
package com.mellabex.health.module.data.spo2h

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

class ModuleDataListParser : ResultBodyArrayParser<ModuleData>()
