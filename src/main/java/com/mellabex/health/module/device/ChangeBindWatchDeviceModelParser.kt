package com.mellabex.health.module.device

import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.network.ResultBodyDataParser

/**用户信息页-更换绑定手表型号信息解析
 */
class ChangeBindWatchDeviceModelParser : ResultBodyDataParser<DeviceModelInfo>()
