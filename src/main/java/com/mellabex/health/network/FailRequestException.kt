package com.mellabex.health.network

/**
 * use this exception to notice the request is fail
 */
class FailRequestException(reason: String) : RuntimeException(reason)
