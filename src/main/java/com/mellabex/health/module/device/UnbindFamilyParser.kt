package com.mellabex.health.module.device

import com.mellabex.health.network.ResultBodyParser

/**用户信息页-解绑好友解析
 */
class UnbindFamilyParser : ResultBodyParser<Any>()
