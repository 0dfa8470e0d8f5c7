// Stands in for AMap's AMapLocationClient (com.amap.api.location). AMap's location service can't run
// here (it needs Android's native libraries and AMap's servers), so the client answers the position
// that stands in for the phone's GPS (HeldPosition). Answers come on the main looper.
package com.amap.api.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class AMapLocationClient(context: Context) {
    private val context = context.applicationContext ?: context
    private val handler = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()
    private var started = false

    private val answer = object : Runnable {
        override fun run() {
            val once = option.isOnce
            if (once) started = false
            var fix = HeldPosition.read(context)
            if (fix.errorCode != 0 && option.isCacheEnabled) fix = HeldPosition.last ?: fix
            listener?.onLocationChanged(fix)
            if (!once && started) handler.postDelayed(this, INTERVAL_MS)
        }
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun startLocation() {
        if (started) return
        started = true
        handler.post(answer)
    }

    fun stopLocation() {
        started = false
        handler.removeCallbacks(answer)
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }

    private companion object {
        /**
         * AMap's option can set this interval, and two seconds is only its default; here it is
         * fixed.
         */
        const val INTERVAL_MS = 2000L
    }
}
