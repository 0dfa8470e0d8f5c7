/*
 * Specializes ResultBodyDataParser for DeviceInfoData, adding no members of its own.
 */
package com.mellabex.health.module.device

import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.network.ResultBodyDataParser

class LoadDeviceSettingInfoParser : ResultBodyDataParser<DeviceInfoData>()
