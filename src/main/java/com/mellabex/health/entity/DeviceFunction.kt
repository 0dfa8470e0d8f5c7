/*
 * Describes one entry by id and nameRes; by default it is supported, has a submenu and no toggle.
 */
package com.mellabex.health.entity

data class DeviceFunction(
    val id: Long,
    var nameRes: Int,
    var hasSubMenu: Boolean = true,
    var hasToggle: Boolean = false,
    var toggleState: Boolean = false,
    var extraInfo: String = "",
    var isSupport: Boolean = true
)
