/*
 * Returns the layout resource id that the loading-layout library inflates for the health-data
 * no-device state.
 */
package com.mellabex.health.loadsir

import com.zenlenix.loadinglayout.Callback
import com.mellabex.health.R

class HealthDataNoDeviceCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.view_loadsir_health_data_no_device
    }
}
