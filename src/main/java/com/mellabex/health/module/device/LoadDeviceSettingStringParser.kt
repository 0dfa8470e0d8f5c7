/*
 * Specializes ResultBodyDataParser for String, adding no members of its own.
 */
package com.mellabex.health.module.device

import com.mellabex.health.network.ResultBodyDataParser

class LoadDeviceSettingStringParser : ResultBodyDataParser<String>()
