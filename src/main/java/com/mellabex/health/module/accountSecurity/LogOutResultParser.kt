/*
 * Parses the close-account response without a typed payload, so callers only wait for it to
 * finish.
 */
package com.mellabex.health.module.accountSecurity

import com.mellabex.health.network.ResultBodyParser

class LogOutResultParser:ResultBodyParser<Any>()
