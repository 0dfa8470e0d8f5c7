package com.mellabex.health.module.fence

import com.mellabex.health.entity.Fence
import com.mellabex.health.network.ResultBodyArrayParser

/**
 * Parses the fence list response body.
 */
class FenceListParser : ResultBodyArrayParser<Fence>()
