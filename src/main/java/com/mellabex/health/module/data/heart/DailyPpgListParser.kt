package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.PPGList
import com.mellabex.health.network.ResultBodyArrayParser

/**
 * Reads the response body's array as PPGList entries, for the PPG result list of every period.
 */
class DailyPpgListParser: ResultBodyArrayParser<PPGList>()
