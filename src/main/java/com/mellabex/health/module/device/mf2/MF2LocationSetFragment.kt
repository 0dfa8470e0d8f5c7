/*
 * Lets the user turn periodic location reporting for an MF2 device on or off, pick the report
 * interval in minutes on a ruler, ask for an immediate locate, and see the device's last known
 * position on an AMap map. Settings are read from the host activity's mf2Setting: initialize seeds
 * the ruler and switch, bindEvent wires the controls, and doExtra draws the map point. Saving
 * turns minutes into seconds and sends them through MF2NetworkService. Only on success does it
 * write the value back to mf2Setting and pop with RESULT_OK. The fragment forwards its own
 * lifecycle callbacks to the MapView.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenlenix.jkit.ToastKit
import com.zenlenix.jkit.isNullOrZero
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.view.RulerView

import kotlinx.coroutines.delay

class MF2LocationSetFragment : CommonFragment() {

    /**
     * The host must be a UserWatchInfoActivity, or the cast throws a ClassCastException on first
     * access.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }
    private val familyUserId: String by lazy { aty.userId ?: "" }

    // 地图对象
    private lateinit var aMap: AMap

    // 设备在地图上的显示点和范围
    private var tMarker: Marker? = null
    private var mCircle: Circle? = null

    override fun setViewLayout() = R.layout.fragment_mf2_location_set

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The MapView gets onCreate before super, so it is created ahead of any map access.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        setAppBarTitle(R.string.locate_setting)
        aMap = requireView().findViewById<MapView>(R.id.mapView).map
        val locationInterval = aty.mf2Setting?.location
        // The stored interval is in seconds, and null, 0 or anything under 600 counts as off. In
        // that case the ruler falls back to 30–480 minutes at 30 and the switch is cleared. The !!
        // is reached only when the value is non-null and non-zero.
        if (locationInterval.isNullOrZero() || locationInterval!! < 600) {
            requireView().findViewById<RulerView>(R.id.intervalRulerView)
                .setValue(30f, 480f, 30f, 10f, 6)
            requireView().findViewById<TextView>(R.id.minute).text = 30.toString()
            setFunctionState(false)
        } else {
            // Seconds become minutes, and the ruler bounds widen to include them. For example,
            // 36000 s gives 600 min with a max of 600, and 600 s gives 10 min with a min of 10.
            val currentIntervalMinute = locationInterval / 60
            requireView().findViewById<RulerView>(R.id.intervalRulerView)
                .setValue(
                    minOf(30f, locationInterval.toFloat() / 60f),
                    maxOf(480f, locationInterval.toFloat() / 60f),
                    currentIntervalMinute.toFloat(),
                    10f,
                    6
                )
            requireView().findViewById<TextView>(R.id.minute).text =
                currentIntervalMinute.toString()
            setFunctionState(true)
        }
    }

    override fun bindEvent() {
        // The empty listener consumes taps so they don't fall through to the views beneath the
        // bottom sheet.
        requireView().findViewById<View>(R.id.bottomSheet).setOnClickListener { }
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.minute).text =
                it.toInt().toString()
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val interval = requireView().findViewById<RulerView>(R.id.intervalRulerView).currentValue.toInt()
            rxLifeScope.execute({
                val locationInterval =
                    if (requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked) interval * 60 else 0
                // On failure, the cached setting is left unchanged and the screen stays open.
                if (!MF2NetworkService.setLocation(locationInterval)) {
                    ToastKit.show(R.string.set_failed)
                    return@execute
                }
                aty.mf2Setting?.location = locationInterval
                // The result is set before pop so the previous screen receives RESULT_OK.
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
        requireView().findViewById<View>(R.id.locateNow).setOnClickListener {
            rxLifeScope.execute({
                // 稍等片刻后发送立即定位指令
                delay(300)
                MF2NetworkService.locateNow()
                ToastKit.show(R.string.location_immediately_success_tip)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
        // Turning the switch on first shows a power-consumption dialog. Confirming enables the
        // interval controls, and the other choice turns the switch back off. Turning it off
        // applies at once.
        requireView().findViewById<View>(R.id.locationSwitch).setOnClickListener {
            if (requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked)
                newAlertDialog(
                    R.string.power_consumption_tip,
                    {
                        setFunctionState(true)
                    },
                    {
                        setFunctionState(false)
                    },
                    R.string.i_know
                )
            else setFunctionState(requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked)
        }
    }

    override fun doExtra() {
        val lat = aty.mf2Setting?.lat ?: 0.0
        val lon = aty.mf2Setting?.lon ?: 0.0
        // Both coordinates default to 0.0, so the marker is drawn only when the setting has
        // positive latitude and longitude. Otherwise the map keeps its default view.
        if (lat > 0 && lon > 0) {
            initMap(lat, lon)
        }
    }

    /**
     * Keeps the switch and the interval controls in step, and dims the interval row to half
     * opacity while it is disabled.
     */
    internal fun setFunctionState(isEnable: Boolean) {
        requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked = isEnable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled = isEnable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha =
            if (isEnable) 1f else 0.5f
        requireView().findViewById<RulerView>(R.id.intervalRulerView).isEnabled = isEnable
    }

    /**
     * Centers on the point at zoom 15 and allows only pan and pinch-zoom. It then adds a
     * center-anchored marker and a borderless, translucent 150 m circle around it.
     */
    private fun initMap(lat: Double, lon: Double) {
        val pointLatLng = LatLng(lat, lon)
        aMap.moveCamera(CameraUpdateFactory.newLatLng(pointLatLng))
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.uiSettings.apply {
            isScrollGesturesEnabled = true
            isZoomGesturesEnabled = true
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }
        tMarker = aMap.addMarker(
            MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(pointLatLng)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point))
        )
        mCircle = aMap.addCircle(
            CircleOptions()
                .center(pointLatLng)
                .fillColor(Color.parseColor("#4803A9F4"))
                .strokeWidth(0f)
                .radius(150.0)
        )
    }

    override fun onResume() {
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        super.onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    /**
     * The MapView lives in the view hierarchy, so it is destroyed along with the view rather than
     * the fragment.
     */
    override fun onDestroyView() {
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }
}
