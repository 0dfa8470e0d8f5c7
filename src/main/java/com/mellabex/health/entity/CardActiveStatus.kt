package com.mellabex.health.entity

/**
 * Reply of the SIM card state request; no field of it is read.
 */
class CardActiveStatus
