/*
 * Specializes ResultBodyDataParser for DeviceModelInfo, adding no members of its own.
 */
package com.mellabex.health.module.device

import com.mellabex.health.entity.DeviceModelInfo
import com.mellabex.health.network.ResultBodyDataParser

class LoadDeviceModelInfoParser : ResultBodyDataParser<DeviceModelInfo>()
