/*
 * Screen for a watch's periodic location upload: a switch turns the feature on or off, a ruler
 * picks the interval in minutes, and Save sends both to the server. Starting values come from the
 * host activity's `l18Setting`. The stored interval is in seconds, so it is converted to minutes
 * here and back to seconds on save. "Locate now" asks the device for a fix, polls its device info
 * until the info is newer than the request, and then moves the marker, circle and camera. The map
 * view gets each lifecycle callback forwarded from this fragment.
 */
package com.mellabex.health.module.device.l18mf5

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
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
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.RulerView

import kotlinx.coroutines.Job

import rxhttp.repeat
import rxhttp.toParser

class JiAiFSeriesUploadLocationSettingFragment : CommonFragment() {

    /**
     * Any host other than `UserWatchInfoActivity` throws `ClassCastException` when this is first
     * read.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }
    private lateinit var aMap: AMap
    private var mCircle: Circle? = null
    private var tMarker: Marker? = null
    /**
     * Only whether this is present and non-empty matters; it becomes the boolean flag passed to
     * both network calls.
     */
    private val familyUserId: String? by lazy { arguments?.getString("arg1") }
    /**
     * Built on first show. Back press and outside touches cannot close it, so the action button is
     * the only way out.
     */
    private val locateProgressDialog: Dialog by lazy {
        val root = View.inflate(supportActivity, R.layout.dialog_loading_progress_with_action, null)
        val d = Dialog(supportActivity, R.style.LoadingDialogTheme)
        d.setContentView(root)
        d.setCanceledOnTouchOutside(false)
        d.setCancelable(false)
        d.setOnDismissListener(this)
        var lp: WindowManager.LayoutParams? = d.window?.attributes
        lp?.gravity = Gravity.CENTER
        d.window?.attributes = lp
        root.findViewById<TextView>(R.id.progressText).apply { setText(R.string.locating_device_plz_wait) }
        root.findViewById<TextView>(R.id.actionProgress).apply { setText(R.string.cancel) }
            .setOnClickListener {
                // The dialog is dismissed first, then the polling coroutine is cancelled, so the
                // result branch never runs after a user cancel.
                d.dismiss()
                locateNowJob.safeCancel()
            }
        d
    }
    /**
     * Holds only the most recent locate coroutine; each "Locate now" tap replaces it.
     */
    private var locateNowJob: Job? = null

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_locate
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        setAppBarTitle(R.string.locate_setting)
        aMap = requireView().findViewById<MapView>(R.id.mapView).map
        // Integer division turns seconds into minutes, e.g. 1800 → 30 and 1799 → 29. A missing
        // value (0) or a result outside 15..480 gives null, and 30 minutes is shown instead.
        val sVal: Int? = ((aty.l18Setting?.location ?: 0) / 60).takeIf { it in 15..480 }
        requireView().findViewById<RulerView>(R.id.intervalRulerView)
            .setValue(15.0f, 480.0f, sVal?.toFloat() ?: 30.0f, 15.0f, 4)
        requireView().findViewById<TextView>(R.id.minute).text = (sVal ?: 30).toString()

        // Only a `gpsswitch` of exactly 1 enables the feature; null or any other value disables
        // it.
        setFunctionState(aty.l18Setting?.gpsswitch == 1)
        requireView().findViewById<TextView>(R.id.locationType).setText(R.string.use_gps)
    }

    override fun bindEvent() {
        // The empty listener makes the sheet clickable, so taps on it are consumed rather than
        // reaching views beneath.
        requireView().findViewById<View>(R.id.bottomSheet).setOnClickListener { }

        //AppBar左侧按钮点击
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }

        requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).setOnCheckedChangeListener { _, isChecked ->
            setFunctionState(isChecked)
        }

        requireView().findViewById<RulerView>(R.id.intervalRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.minute).text = it.toInt().toString()
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // Fractional ruler values are truncated to whole minutes.
            val minute = requireView().findViewById<RulerView>(R.id.intervalRulerView).currentValue.toInt()
            val isEnable = if (requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked) 1 else 0
            rxLifeScope.execute(
                {
                    JiAiFSeriesNetworkService.setLocationFrequency(
                        isEnable,
                        minute * 60,
                        !familyUserId.isNullOrEmpty()
                    )
                    // The OK result is set before `pop()` so the previous screen receives it.
                    setFragmentResult(Activity.RESULT_OK, null)
                    showCenterToast(R.string.save_successful)
                    pop()
                }, null, {
                    // The two trailing lambdas show and hide the "operating" progress dialog
                    // around the request.
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                }
            )
        }

        requireView().findViewById<View>(R.id.locateNow).setOnClickListener {
            startLocateJob()
        }
    }

    override fun doExtra() {
        val lat = aty.l18Setting?.lat ?: 0.0
        val lng = aty.l18Setting?.lon ?: 0.0
        // Missing coordinates default to 0.0 and fail this check. In that case the marker and
        // circle are never created, and a later locate only moves the camera.
        if (lat > 0 && lng > 0) {
            initMap(lat, lng)
        }
    }

    private fun startLocateJob() {
        locateProgressDialog.show()
        locateNowJob = rxLifeScope.launch {
            // The time is captured before the locate request, so only device data updated after
            // this moment counts as fresh.
            val curTime = System.currentTimeMillis()
            JiAiFSeriesNetworkService.locateImmediately(!familyUserId.isNullOrEmpty())
            var forward = false
            // Poll the device info until its update time is not older than the locate request
            val deferred = getRequest(
                "/device/getByUuid",
                hashMapOf("uuid" to aty.imei)
            ).toParser(object : ResultBodyDataParser<DeviceInfoData>() {})
                .repeat(5, 4000L) { forward = it.updateTimeInMillis >= curTime;forward }
            val resultData = deferred.await()
            locateProgressDialog.dismiss()
            // Failure is shown when polling ran out without fresh data or when either coordinate
            // is null.
            if (forward && resultData.lat != null && resultData.lon != null) {
                showCenterToast(R.string.locate_device_successful)
                val latLng = LatLng(resultData.lat!!, resultData.lon!!)
                // Null-safe because the marker and circle exist only if `initMap` ran.
                tMarker?.position = latLng
                mCircle?.center = latLng
                aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            } else {
                showCenterToast(R.string.location_fail_tip)
            }
        }
    }

    private fun setFunctionState(enable: Boolean) {
        // When called from the switch's own listener, the value is already equal, so the listener
        // does not fire again and no loop occurs.
        requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked = enable
        // Disabling the layout does not disable its children, so the ruler is disabled separately
        // below.
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled = enable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha =
            if (enable) 1.0f else 0.5f
        requireView().findViewById<TextView>(R.id.locateNow).isEnabled = enable
        requireView().findViewById<TextView>(R.id.locateNow).alpha = if (!enable) 0.5f else 1.0f
        requireView().findViewById<RulerView>(R.id.intervalRulerView).isEnabled = enable
    }

    private fun initMap(lat: Double, lng: Double) {
        val deviceLocation = LatLng(lat, lng)
        aMap.moveCamera(CameraUpdateFactory.newLatLng(deviceLocation))
        // Centers on the device first, then applies a fixed zoom level of 15.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.uiSettings.isScrollGesturesEnabled = true
        aMap.uiSettings.isZoomGesturesEnabled = true
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        tMarker = aMap.addMarker(
            MarkerOptions().anchor(0.5f, 0.5f).position(deviceLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point))
        )
        // Translucent, borderless circle with a fixed 150-metre radius around the last known
        // position.
        mCircle = aMap.addCircle(
            CircleOptions().center(deviceLocation).fillColor(Color.parseColor("#4803A9F4"))
                .strokeWidth(0F).radius(150.toDouble())
        )
    }

    override fun onResume() {
        // `MapView` needs its lifecycle forwarded, or the map stops rendering or keeps running in
        // the background.
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        super.onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Called before `super` because `requireView()` throws once the view has been destroyed.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }
}
