// Stands in for AMap's BitmapDescriptor (com.amap.api.maps.model): an icon given by its drawable resource.
package com.amap.api.maps.model

/**
 * AMap's descriptor holds a decoded bitmap; this one keeps only the resource id.
 */
class BitmapDescriptor internal constructor(internal val resId: Int)
