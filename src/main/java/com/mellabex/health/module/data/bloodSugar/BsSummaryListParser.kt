/*
 * Binds ResultBodyArrayParser to ModuleData elements and adds no members of its own.
 */
package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

class BsSummaryListParser : ResultBodyArrayParser<ModuleData>()
