/*
 * Optional key and value text pair; both default to null.
 */
package com.mellabex.health.entity

data class RiskItem(val key: String ?= null, val value: String ?= null)
