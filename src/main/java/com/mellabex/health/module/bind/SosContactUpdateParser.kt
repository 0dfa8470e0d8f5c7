package com.mellabex.health.module.bind

import com.mellabex.health.network.ResultBodyDataParser

/**
 * Reads the data of the SOS update reply as a Boolean (used by saveSosContact).
 */
class SosContactUpdateParser : ResultBodyDataParser<Boolean>()
