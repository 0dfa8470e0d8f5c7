/*
 * JSON a page sends to choose a web screen's title bar style.
 */
package com.mellabex.health.module.h5

data class H5NavigateParams(
    val titleBarStyle: Int,
)
