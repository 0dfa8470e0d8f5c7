package com.mellabex.health.module.device

import com.mellabex.health.network.ResultBodyDataParser

/**用户信息页-更换绑定手表结果解析
 */
class ChangeBindWatchBooleanParser : ResultBodyDataParser<Boolean>()
