package com.mellabex.health.module.home

import com.mellabex.health.network.ResultBodyParser

/**
 * Result type is Any, and doExtra ignores the awaited value.
 */
class PostLocationResultParser : ResultBodyParser<Any>()
