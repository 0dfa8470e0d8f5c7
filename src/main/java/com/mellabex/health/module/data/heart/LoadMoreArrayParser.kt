/*
 * Fixes ResultBodyArrayParser's element type to PPGList records, adding no behaviour.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.PPGList
import com.mellabex.health.network.ResultBodyArrayParser

class LoadMoreArrayParser: ResultBodyArrayParser<PPGList>()
