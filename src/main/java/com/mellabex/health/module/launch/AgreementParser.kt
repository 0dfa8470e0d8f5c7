/*
 * Declares the parser that turns a request's result body into an Agreement.
 */
package com.mellabex.health.module.launch

import com.mellabex.health.entity.Agreement
import com.mellabex.health.network.ResultBodyDataParser

class AgreementParser : ResultBodyDataParser<Agreement>()
