/*
 * Binds the generic ResultBodyArrayParser to ModuleData elements and adds nothing else.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

class ModuleDataListParser : ResultBodyArrayParser<ModuleData>()
