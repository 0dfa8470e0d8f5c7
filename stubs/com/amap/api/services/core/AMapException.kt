// Stands in for AMap's AMapException (com.amap.api.services.core): the search services' result codes.
package com.amap.api.services.core

class AMapException {
    companion object {
        const val CODE_AMAP_SUCCESS = 1000
    }
}
