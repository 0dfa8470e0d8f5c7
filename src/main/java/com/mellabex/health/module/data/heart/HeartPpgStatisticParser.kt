/*
 * Parses the daily PPG count response into one TotalPPGStatistic.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.TotalPPGStatistic
import com.mellabex.health.network.ResultBodyDataParser

class HeartPpgStatisticParser : ResultBodyDataParser<TotalPPGStatistic>()
