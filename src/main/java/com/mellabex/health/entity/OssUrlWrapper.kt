package com.mellabex.health.entity

/**
 * Glide model for a picture kept in object storage, so its own loader (image/OssUrlLoader) fetches
 * it; equal URLs give equal models and so share Glide's cache.
 */
data class OssUrlWrapper(val url: String)
