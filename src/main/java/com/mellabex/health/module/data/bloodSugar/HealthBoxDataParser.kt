/*
 * Binds ResultBodyDataParser to HealthBoxData and adds no members of its own.
 */
package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.network.ResultBodyDataParser

class HealthBoxDataParser : ResultBodyDataParser<HealthBoxData>()
