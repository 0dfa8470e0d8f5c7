/*
 * Concrete ResultBodyParser with result type Any, used when deleting SOS numbers.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.network.ResultBodyParser

class EditSosContactResultParser : ResultBodyParser<Any>()
