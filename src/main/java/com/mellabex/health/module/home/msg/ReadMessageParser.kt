/*
 * Parses the batch-read response through ResultBodyParser with an untyped result.
 */
package com.mellabex.health.module.home.msg

import com.mellabex.health.network.ResultBodyParser

class ReadMessageParser : ResultBodyParser<Any>()
