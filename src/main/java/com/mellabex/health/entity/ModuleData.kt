/*
 * Pairs an item's dictionary entry with its data and loads the entry's image as a Drawable.
 */
package com.mellabex.health.entity

import android.content.Context
import android.graphics.drawable.Drawable
import com.mellabex.health.image.ImageKit
import java.util.concurrent.ExecutionException

data class ModuleData(
    val itemDict: ItemDict?,
    val itemData: ItemData?
) {
    /**
     * Blocks the caller until the load completes through submit().get(); interruption or load
     * failure surface as the declared exceptions.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun getIcon(context: Context): Drawable {
        return ImageKit.with(context)
            .asDrawable()
            .load(itemDict?.itemImg)
            .submit()
            .get()
    }
}
