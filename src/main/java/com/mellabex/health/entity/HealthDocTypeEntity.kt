/*
 * Pairs an id with resource IDs for an image, title and description.
 */
package com.mellabex.health.entity

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class HealthDocTypeEntity(val id: Int, @param:DrawableRes val imageId: Int, @param:StringRes val title: Int, @param:StringRes val description: Int)
