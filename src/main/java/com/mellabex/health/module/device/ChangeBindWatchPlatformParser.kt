package com.mellabex.health.module.device

import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.network.ResultBodyDataParser

/**用户信息页-更换绑定手表平台支持设备解析
 */
class ChangeBindWatchPlatformParser : ResultBodyDataParser<PlatformSupportDevice>()
