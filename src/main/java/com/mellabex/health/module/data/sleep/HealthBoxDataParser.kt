/*
 * Binds ResultBodyDataParser to HealthBoxData so responses parse as that entity.
 */
package com.mellabex.health.module.data.sleep

import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.network.ResultBodyDataParser

class HealthBoxDataParser : ResultBodyDataParser<HealthBoxData>()
