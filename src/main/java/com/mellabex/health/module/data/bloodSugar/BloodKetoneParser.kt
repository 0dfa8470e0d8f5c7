/*
 * Binds ResultBodyDataParser to UcDataRecords and adds no members of its own.
 */
package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.entity.UcDataRecords
import com.mellabex.health.network.ResultBodyDataParser

class BloodKetoneParser : ResultBodyDataParser<UcDataRecords>()
