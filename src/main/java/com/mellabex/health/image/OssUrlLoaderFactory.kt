/*
 * Factory that Glide calls to obtain a loader turning OssUrlWrapper models into InputStreams.
 */
package com.mellabex.health.image

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.mellabex.health.entity.OssUrlWrapper
import java.io.InputStream

class OssUrlLoaderFactory : ModelLoaderFactory<OssUrlWrapper, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<OssUrlWrapper, InputStream> {
        // Reuses the GlideUrl-to-InputStream loader that Glide already has, handing it to
        // OssUrlLoader.
        return OssUrlLoader(multiFactory.build(GlideUrl::class.java, InputStream::class.java))
    }

    /**
     * No resources are held, so teardown has nothing to release.
     */
    override fun teardown() {

    }
}
