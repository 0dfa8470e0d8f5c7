/*
 * Binds ResultBodyArrayParser to GlucometerBind elements and adds no members of its own.
 */
package com.mellabex.health.module.data.bloodSugar

import com.mellabex.health.entity.GlucometerBind
import com.mellabex.health.network.ResultBodyArrayParser

class GlucometerBindListParser : ResultBodyArrayParser<GlucometerBind>()
