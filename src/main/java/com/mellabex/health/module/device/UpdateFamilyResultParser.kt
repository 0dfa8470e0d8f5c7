/*
 * Parses the updateFamily response through ResultBodyParser, with the result typed as Any.
 */
package com.mellabex.health.module.device

import com.mellabex.health.network.ResultBodyParser

class UpdateFamilyResultParser : ResultBodyParser<Any>()
