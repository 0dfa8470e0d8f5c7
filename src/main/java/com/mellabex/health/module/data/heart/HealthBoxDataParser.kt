/*
 * Binds the generic ResultBodyDataParser to HealthBoxData and adds nothing else.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.network.ResultBodyDataParser

class HealthBoxDataParser : ResultBodyDataParser<HealthBoxData>()
