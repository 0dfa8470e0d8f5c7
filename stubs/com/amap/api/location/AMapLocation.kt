// Stands in for AMap's AMapLocation (com.amap.api.location): a position, or an error code when none
// could be had (0 is success).
package com.amap.api.location

import android.location.Location

class AMapLocation : Location {
    constructor(provider: String) : super(provider)

    internal constructor(fix: Location) : super(fix)

    /**
     * AMap's location also carries error text and address fields; this one has only the code.
     */
    var errorCode = 0
}
