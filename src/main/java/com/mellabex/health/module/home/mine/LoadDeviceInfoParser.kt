/*
 * Binds ResultBodyDataParser to DeviceInfoData, so response data parses into that type.
 */
package com.mellabex.health.module.home.mine

import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.network.ResultBodyDataParser

class LoadDeviceInfoParser : ResultBodyDataParser<DeviceInfoData>()
