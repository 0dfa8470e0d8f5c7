/*
 * Glide extension adding two reusable request options that set fallback images.
 */
package com.mellabex.health.image

import com.bumptech.glide.annotation.GlideExtension
import com.bumptech.glide.annotation.GlideOption
import com.bumptech.glide.request.BaseRequestOptions
import com.mellabex.health.R

@GlideExtension
class MyGlideExtension private constructor() {
    companion object {
        /**
         * Avatar loads show the male default avatar while loading and on error, and decode at
         * 200×200 pixels.
         */
        @GlideOption
        @JvmStatic
        fun avatar(options: BaseRequestOptions<*>): BaseRequestOptions<*> {
            return options
                .error(R.mipmap.img_def_avatar_male)
                .placeholder(R.mipmap.img_def_avatar_male)
                .override(200, 200)
        }
        /**
         * Same fallback handling with the generic placeholder image, but no size override.
         */
        @GlideOption
        @JvmStatic
        fun placeHolder(options: BaseRequestOptions<*>): BaseRequestOptions<*> {
            return options
                .error(R.mipmap.img_default_placeholder)
                .placeholder(R.mipmap.img_default_placeholder)
        }
    }
}
