/*
 * Fixes ResultBodyParser's type argument to Any? as a named subclass.
 */
package com.mellabex.health.module.home.mine

import com.mellabex.health.network.ResultBodyParser

class UpdateUserInfoParser : ResultBodyParser<Any?>()
