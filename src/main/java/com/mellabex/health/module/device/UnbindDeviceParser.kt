package com.mellabex.health.module.device

import com.mellabex.health.network.ResultBodyParser

/**用户信息页-解绑当前绑定的手表解析
 */
class UnbindDeviceParser : ResultBodyParser<Any>()
