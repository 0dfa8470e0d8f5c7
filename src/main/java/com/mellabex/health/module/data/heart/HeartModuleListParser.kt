package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.ModuleData
import com.mellabex.health.network.ResultBodyArrayParser

/**
 * 心率列表解析
 */
class HeartModuleListParser : ResultBodyArrayParser<ModuleData>()
