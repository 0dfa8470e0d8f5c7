/*
 * Declares a parser for a Boolean result body, with no members.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.network.ResultBodyDataParser

class SendAuthCodeDataParser : ResultBodyDataParser<Boolean>()
