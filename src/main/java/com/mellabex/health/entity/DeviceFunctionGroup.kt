/*
 * Bundles DeviceFunction entries, kept in list order, under a group id and groupNameRes.
 */
package com.mellabex.health.entity

data class DeviceFunctionGroup(val id: Long, val groupNameRes: Int, val children: List<DeviceFunction>)
