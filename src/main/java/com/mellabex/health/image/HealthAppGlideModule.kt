/*
 * Registers a loader so that Glide can load OssUrlWrapper models as input streams.
 */
package com.mellabex.health.image

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.mellabex.health.entity.OssUrlWrapper
import java.io.InputStream

/**
 * Glide's annotation processor makes GlideApp, GlideRequests and GlideRequest in this package from
 * this module and MyGlideExtension.
 */
@GlideModule
class HealthAppGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // prepend places the factory ahead of any loader already registered for OssUrlWrapper, so
        // it is tried first.
        registry.prepend(OssUrlWrapper::class.java, InputStream::class.java, OssUrlLoaderFactory())
    }
}
