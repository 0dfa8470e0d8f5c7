// Stands in for AMap's AMapLocationClientOption (com.amap.api.location): how the client answers.
package com.amap.api.location

class AMapLocationClientOption {
    /**
     * AMap's option also sets interval, mode and address lookup; only these three switches exist
     * here.
     */
    private var once = false
    private var onceLatest = false
    private var cacheEnabled = true

    /** One answer per start instead of one every two seconds until stopped. */
    fun setOnceLocation(once: Boolean): AMapLocationClientOption {
        this.once = once
        return this
    }

    /** One answer with the newest position; every answer here is the newest, so this is one answer too. */
    fun setOnceLocationLatest(latest: Boolean): AMapLocationClientOption {
        onceLatest = latest
        return this
    }

    /** With the cache on, a failed reading answers the last position this process had instead. */
    fun setLocationCacheEnable(enabled: Boolean): AMapLocationClientOption {
        cacheEnabled = enabled
        return this
    }

    internal val isOnce get() = once || onceLatest
    internal val isCacheEnabled get() = cacheEnabled
}
