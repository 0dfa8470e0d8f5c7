/*
 * Concrete ResultBodyDataParser subclass whose result type is fixed to RiskHistory.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.entity.RiskHistory
import com.mellabex.health.network.ResultBodyDataParser

class RiskHistoryDataParser : ResultBodyDataParser<RiskHistory>()
