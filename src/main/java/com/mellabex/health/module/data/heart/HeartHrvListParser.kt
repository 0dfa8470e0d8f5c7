/*
 * Parses the daily HRV list response into HRVResult items.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.HRVResult
import com.mellabex.health.network.ResultBodyArrayParser

class HeartHrvListParser : ResultBodyArrayParser<HRVResult>()
