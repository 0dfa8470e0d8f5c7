/*
 * Concrete ResultBodyDataParser subclass whose result type is fixed to DeviceInfoData.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.network.ResultBodyDataParser

class DeviceInfoDataParser : ResultBodyDataParser<DeviceInfoData>()
