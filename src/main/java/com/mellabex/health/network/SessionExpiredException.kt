package com.mellabex.health.network

/**
 * The server answered code 401: the session token is no longer valid.
 */
class SessionExpiredException(reason: String?) : RuntimeException(reason)
