/*
 * Another ResultBodyArrayParser subclass typed for PPGList, adding nothing of its own.
 */
package com.mellabex.health.module.data.heart

import com.mellabex.health.entity.PPGList
import com.mellabex.health.network.ResultBodyArrayParser

class RefreshArrayParser: ResultBodyArrayParser<PPGList>()
