/*
 * Mutable alarm fields with defaults, so it can be built with no arguments.
 */
package com.mellabex.health.entity

data class IW36Alarm(
    var time: Int = 0,
    var enable: Int = 0,
    var repeatValue: String = ""
)
