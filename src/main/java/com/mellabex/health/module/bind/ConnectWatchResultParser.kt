/*
 * Concrete ResultBodyParser subclass with its result type fixed to Any.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.network.ResultBodyParser

class ConnectWatchResultParser : ResultBodyParser<Any>()
