package com.mellabex.health.module.device

import com.mellabex.health.network.ResultBodyArrayParser

/**家庭与用户-亲属关系字典表解析
 */
class NickNameDictParser : ResultBodyArrayParser<String>()
