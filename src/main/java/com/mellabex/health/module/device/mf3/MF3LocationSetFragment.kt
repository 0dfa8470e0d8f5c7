/*
 * Lets the user set how often the MF3 device reports its location, and shows its last known
 * position on a map. initialize fills the switch, interval label and minute ruler from the hosting
 * activity's m3Setting, and bindEvent wires their listeners. The save button sends either
 * intervalSecond or 0 through MF3NetworkService. doExtra draws the stored coordinates on the
 * embedded AMap map. The fragment's own lifecycle callbacks are forwarded to the MapView so the
 * map is created, resumed, paused and destroyed along with the fragment.
 */
package com.mellabex.health.module.device.mf3

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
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
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.entity.MF3DeviceSetting
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import com.mellabex.health.view.RulerView

class MF3LocationSetFragment : CommonFragment() {

    private lateinit var aMap: AMap
    /**
     * Interval in seconds that save sends while the switch is on; initialize and the picker dialog
     * only ever set it to 3600 or 7200.
     */
    var intervalSecond = 0
    private var tMarker: Marker? = null
    private var mCircle: Circle? = null

    /**
     * Lazy cast of the host activity; the first access throws ClassCastException if this fragment
     * is hosted by any other activity.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        setAppBarTitle(R.string.locate_setting)

        aMap = requireView().findViewById<MapView>(R.id.mapView).map
        // A missing setting counts as 0, which also makes the switch start off below.
        val location = aty.m3Setting?.location ?: 0
        intervalSecond = location
        // Any stored value other than the two choices falls back to one hour, so 0 or 1800 both
        // show the one-hour label.
        if (intervalSecond != 3600 && intervalSecond != 7200) {
            intervalSecond = 3600
        }
        if (intervalSecond == 3600) {
            requireView().findViewById<TextView>(R.id.locationInterval).setText(R.string.one_hour)
        }
        if (intervalSecond == 7200) {
            requireView().findViewById<TextView>(R.id.locationInterval).setText(R.string.two_hour)
        }

        // Stored interval in minutes, only used when it fits the ruler range
        val defaultValue = (location / 60).takeIf { it in 15..480 }
        // Example: location 1800 gives 30, which is in range and becomes the ruler's start;
        // location 0 gives 0, which fails the range check, so the ruler starts at 30 instead.
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setValue(15f, 480f, defaultValue?.toFloat() ?: 30f, 15f, 4)
        // Uses the same fallback of 30 as the ruler, so the label and ruler agree on first
        // display.
        requireView().findViewById<TextView>(R.id.minute).text = (defaultValue ?: 30).toString()

        // On whenever the stored interval is positive, whatever its exact value.
        requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked =
            (aty.m3Setting?.location ?: 0) > 0
        // Applies the matching enabled state to the dependent controls from the start.
        setFunctionState(requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).setOnCheckedChangeListener { _, checked ->
            setFunctionState(checked)
        }
        // Only updates the label; the ruler's value is not part of what save sends.
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.minute).text = it.toInt().toString()
        }
        requireView().findViewById<View>(R.id.locateIntervalLayout).setOnClickListener {
            val list = mutableListOf(
                R.string.one_hour,
                R.string.two_hour
            )
            ListDialogFragment(
                list, {
                    requireView().findViewById<TextView>(R.id.locationInterval).setText(list[it])
                    // Depends on the list order: index 0 is one hour, and any other index means
                    // two hours.
                    intervalSecond = if (it == 0) 3600 else 7200
                }, { it.forString() }
            ).apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(this@MF3LocationSetFragment.parentFragmentManager, this@MF3LocationSetFragment::class.java.simpleName)
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            rxLifeScope.execute({
                // With the switch off, 0 is sent, and initialize reads a 0 back as the off state.
                val value = if (requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked) intervalSecond else 0
                val success = MF3NetworkService.setLocationInterval(value)
                if (success) {
                    showSuccessToast(R.string.save_successful)
                    // Leaves the screen only after a successful save; on failure the user stays
                    // here and can retry.
                    pop()
                } else {
                    showErrorToast(R.string.operate_failure)
                }
            }, onStart = {
                showProgressDialog(R.string.loading)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        // Returns without drawing if the setting or either coordinate is null.
        val lat = aty.m3Setting?.lat ?: return
        val lon = aty.m3Setting?.lon ?: return
        // Both values must be positive, so a zero or negative latitude or longitude is never
        // drawn.
        if (lat > 0 && lon > 0) {
            initMap(lat, lon)
        }
    }

    /**
     * Dims the interval controls to half opacity and disables them; the switch itself always stays
     * usable.
     */
    private fun setFunctionState(isEnable: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled = isEnable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha = if (isEnable) 1f else 0.5f
        requireView().findViewById<RulerView>(R.id.intervalRulerView).isEnabled = isEnable
        requireView().findViewById<FrameLayout>(R.id.locateIntervalLayout).isEnabled = isEnable
        requireView().findViewById<FrameLayout>(R.id.locateIntervalLayout).alpha = if (!isEnable) 0.5f else 1f
    }

    /**
     * 初始化地图
     */
    private fun initMap(lat: Double, lon: Double) {
        val latLng = LatLng(lat, lon)
        // Centers first and then zooms in a separate step, leaving the camera at zoom level 15
        // over the point.
        aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // 控件初始化
        aMap.uiSettings.isScrollGesturesEnabled = true
        aMap.uiSettings.isZoomGesturesEnabled = true
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        // The anchor of 0.5, 0.5 centers the icon on the coordinate rather than placing its bottom
        // edge there.
        tMarker = aMap.addMarker(
            MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(latLng)
                .icon(
                    BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point)
                )
        )
        // Draws a filled circle with no outline and a 150-meter radius around the same point as
        // the marker.
        mCircle = aMap.addCircle(
            CircleOptions()
                .center(latLng)
                .fillColor(Color.parseColor("#4803A9F4"))
                .strokeWidth(0f)
                .radius(150.0)
        )
    }

    override fun onResume() {
        // The MapView must receive the fragment's resume and pause calls, or the map does not
        // render or release resources correctly.
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        super.onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Destroys the map while the view still exists, since requireView would throw once the
        // view is gone.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_mf3_location_set
    }
}
