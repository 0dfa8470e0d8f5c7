/*
 * Describes an app release; all four fields are non-null.
 */
package com.mellabex.health.entity

data class AppUpgradeInfo(
    val versionName: String,
    val versionCode: Long,
    val downloadUrl: String,
    val updateContent: String,
)
