package com.mellabex.health.network

/**
 * The request succeeded but its data is empty.
 */
class NoResultException : RuntimeException("The response has no data")
