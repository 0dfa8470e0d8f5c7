package com.mellabex.health.module.home.mine

import com.mellabex.health.entity.PlatformSupportDeviceType
import com.mellabex.health.network.ResultBodyDataParser

/**
 * Typed ResultBodyDataParser that yields PlatformSupportDeviceType for the device category list
 * request.
 */
class DoExtraDataParser : ResultBodyDataParser<PlatformSupportDeviceType>()
