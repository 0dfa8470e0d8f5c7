/*
 * Adapts OssUrlWrapper to Glide's URL loading. BaseGlideUrlLoader asks getUrl for a string and
 * passes a GlideUrl built from it to the concrete loader.
 */
package com.mellabex.health.image

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import com.mellabex.health.entity.OssUrlWrapper
import java.io.InputStream

/**
 * Fetches an OssUrlWrapper through Glide's GlideUrl loader, at the address the wrapper holds.
 */
class OssUrlLoader(concreteLoader: ModelLoader<GlideUrl, InputStream>) :
    BaseGlideUrlLoader<OssUrlWrapper>(concreteLoader) {

    /**
     * width, height and options are ignored, so every size requests the same address.
     */
    override fun getUrl(model: OssUrlWrapper, width: Int, height: Int, options: Options): String = model.url

    /**
     * Accepts every wrapper, whatever its URL.
     */
    override fun handles(model: OssUrlWrapper): Boolean = true
}
