/*
 * Binds the generic ResultBodyArrayParser to HRVResult elements and adds nothing else.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.HRVResult
import com.mellabex.health.network.ResultBodyArrayParser

class HrvListParser : ResultBodyArrayParser<HRVResult>()
