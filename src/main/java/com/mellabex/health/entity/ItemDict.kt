/*
 * Describes an item by its itemType, image and name, each nullable.
 */
package com.mellabex.health.entity

data class ItemDict(val itemType: String?, val itemImg: String?, val itemName: String?)
