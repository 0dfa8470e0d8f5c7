// Stands in for AMap's GeocodeSearch (com.amap.api.services.geocoder). AMap's address servers can't be
// reached here, so reverse geocoding answers an address made from the point itself: its coordinates,
// e.g. "30.27415°N, 120.15515°E". The answer comes on the main looper with code 1000 (success).
package com.amap.api.services.geocoder

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.AMapException
import java.util.Locale
import kotlin.math.abs

class GeocodeSearch(context: Context) {

    interface OnGeocodeSearchListener {
        fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int)
        fun onGeocodeSearched(result: GeocodeResult?, rCode: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: OnGeocodeSearchListener? = null

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
        this.listener = listener
    }

    fun getFromLocationAsyn(query: RegeocodeQuery) {
        val point = query.point
        val text = String.format(
            Locale.US, "%.5f°%s, %.5f°%s",
            abs(point.latitude), if (point.latitude < 0) "S" else "N",
            abs(point.longitude), if (point.longitude < 0) "W" else "E"
        )
        handler.post { listener?.onRegeocodeSearched(RegeocodeResult(RegeocodeAddress(text)), AMapException.CODE_AMAP_SUCCESS) }
    }
}
