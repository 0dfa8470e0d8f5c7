/*
 * Parses the response body's data object as one TotalPPGStatistic value.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.TotalPPGStatistic
import com.mellabex.health.network.ResultBodyDataParser

class MonthPpgStatisticParser: ResultBodyDataParser<TotalPPGStatistic>()
