/*
 * Binds ResultBodyDataParser to UaDataRecords and adds no members of its own.
 */
package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.entity.UaDataRecords
import com.mellabex.health.network.ResultBodyDataParser

class UaDataRecordsParser : ResultBodyDataParser<UaDataRecords>()
