/*
 * Binds ResultBodyArrayParser to ModuleData for responses that carry a list of it.
 */
package com.mellabex.health.module.data.sleep

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

class ModuleDataArrayParser : ResultBodyArrayParser<ModuleData>()
