// Stands in for AMap's RegeocodeQuery (com.amap.api.services.geocoder): which point to describe.
package com.amap.api.services.geocoder

import com.amap.api.services.core.LatLonPoint

/** [radius] (metres) and [latLonType] only matter to a real address search; they are kept. */
class RegeocodeQuery(internal val point: LatLonPoint, internal val radius: Float, internal val latLonType: String)
