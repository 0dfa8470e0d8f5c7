/*
 * Lets the user pick a map point, radius and name, then posts them as a circular fence and returns
 * RESULT_OK to the caller. doExtra checks location services and permission before initMap sets up
 * the map. Each time a camera move finishes, the target is stored in lastLat/lastLon and passed to
 * getAddress. getAddress reverse-geocodes the target into locationDesc, then setMarkerAndRange
 * redraws the marker and circle. The commit handler reads fixMarker, radius, fenceName and
 * locationDesc, so it works only after a first marker has been drawn.
 */
package com.mellabex.health.module.fence

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import androidx.lifecycle.rxLifeScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.LogKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.DistancePickerDialogFragment
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getAddressDesc
import com.mellabex.health.tools.isLocationServiceEnable
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_fence_create.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

@RuntimePermissions
class FenceCreateFragment : CommonFragment() {
    private lateinit var aMap: AMap
    private var lastLat = AppConfigMMKV.lat
    private var lastLon = AppConfigMMKV.lng
    /**
     * Computed once, on the first setMarkerAndRange call, from the camera target at that moment.
     * The marker then stays on this same screen pixel while the map moves beneath it.
     */
    private val fixPoint: Point by lazy {
        aMap.projection.toScreenLocation(LatLng(lastLat, lastLon))
    }
    private val markerOptions: MarkerOptions by lazy { MarkerOptions().draggable(false) }
    internal lateinit var fixMarker: Marker
    internal val aty: FenceSettingActivity by lazy { supportActivity as FenceSettingActivity }
    /**
     * Fence radius in meters, also sent as regionRange. The picker can only change it to a value
     * from 200 to 2000.
     */
    internal var radius = 200.0

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The map view's onCreate is forwarded before the base class initializes the view.
        mapView.onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun setViewLayout(): Int = R.layout.fragment_fence_create

    override fun initialize() {
        setAppBarTitle(R.string.electric_fence)
        aMap = mapView.map
    }

    override fun bindEvent() {
        // The empty listener makes the sheet clickable, so taps on it are consumed and don't reach
        // the map below.
        bottomSheet.setOnClickListener { }
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        radiusLayout.setOnClickListener {
            DistancePickerDialogFragment
                .show(parentFragmentManager, radius.toInt()) {
                    // Values outside 200..2000 are ignored. For example, 150 leaves radius, the
                    // label and the circle unchanged.
                    if (it in 200..2000) {
                        radius = it.toDouble()
                        fenceRadius.text = "${it}${forString(R.string.meter)}"
                        // Redraws the circle with the new radius at the current marker pixel.
                        setMarkerAndRange()
                    }
                }
        }

        fenceNameLayout.setOnClickListener {
            newInputDialog(R.string.fence_name, R.string.please_input_fence_name, {
                fenceName.text = it.toString()
            })
        }

        commit.setOnClickListener {
            if (fenceName.text.isNullOrEmpty()) {
                showCenterToast(R.string.please_input_fence_name)
                return@setOnClickListener
            }
            // No point picked yet (no fix and no pan): there is nothing to place the fence on.
            if (!::fixMarker.isInitialized) {
                showCenterToast(R.string.location_fail_tip)
                return@setOnClickListener
            }
            // The progress dialog opens before the request and closes when it finishes. The
            // success steps below run only if the await completes.
            rxLifeScope.execute({
                val data = hashMapOf<String, Any?>(
                    "familyUserId" to aty.userId,
                    "label" to 0,
                    "location" to locationDesc.text.toString(),
                    "lat" to fixMarker.position.latitude,
                    "lon" to fixMarker.position.longitude,
                    "mainUserId" to UserConfigMMKV.user?.uid,
                    "name" to fenceName.text.toString(),
                    "regionRange" to radius.toInt(),
                    "remindModel" to 1
                )
                // With this cache mode, RxHttp reads the cached response if the network request
                // fails.
                postRequest("/geography/fence/", data, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyParser<Any>() {})
                    .await()
                showCenterToast(R.string.commit_succeeded)
                // The result is set before pop so the caller receives RESULT_OK when this fragment
                // closes.
                setFragmentResult(Activity.RESULT_OK, null)
                pop()
            }, null, { showProgressDialog(R.string.uploading) }, { dismissProgressDialog() })
        }
    }

    override fun doExtra() {
        if (!isLocationServiceEnable()) {
            newAlertDialog(R.string.please_enable_location_info_function, {
                // The dialog's only button closes the fragment, because the map can't work without
                // location services.
                pop()
            }, noRes = 0)
            return
        }
        perAlertDialog(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The generated wrapper runs initMap once ACCESS_FINE_LOCATION is granted. Otherwise
            // it routes to the denied or never-ask handler.
            initMapWithPermissionCheck()
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun initMap() {
        aMap.apply {
            // Only positive coordinates count as a saved position. A zero or negative latitude or
            // longitude skips this initial move.
            if (lastLat > 0 && lastLon > 0) {
                // Moves to 0.001 degrees of latitude north of the saved point.
                moveCamera(CameraUpdateFactory.changeLatLng(LatLng(lastLat + 0.001, lastLon)))
            }
            uiSettings.apply {
                isZoomControlsEnabled = false
                isGestureScaleByMapCenter = true
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
            }
            addOnMyLocationChangeListener {
                LogKit.d("location", "${it.latitude}:${it.longitude}")
                // The toast shows whenever either coordinate of a location update is zero or
                // negative.
                if (!(it.latitude > 0 && it.longitude > 0)) {
                    showCenterToast(R.string.location_fail_tip)
                }
            }
            moveCamera(CameraUpdateFactory.zoomTo(16f))
            setMyLocationStyle(
                MyLocationStyle()
                    .strokeColor(Color.TRANSPARENT)
                    .radiusFillColor(Color.TRANSPARENT)
                    .myLocationType(1)
                    .myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point))
            )
            // Turning on the location layer starts the updates that reach the listener above.
            isMyLocationEnabled = true
            addOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(p0: CameraPosition) {}
                // Each finished pan or zoom stores the new target and starts another address
                // lookup, which in turn redraws the marker.
                override fun onCameraChangeFinish(p0: CameraPosition) {
                    lastLat = p0.target.latitude
                    lastLon = p0.target.longitude
                    getAddress(LatLonPoint(lastLat, lastLon))
                }
            })
        }
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onShowRationale() {
        newAlertDialog(R.string.need_location_permission, {
            IntentKit.toAppSettingPage(supportActivity)
        })
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onPermissionDenied() {
        showCenterToast(R.string.lack_of_needed_permission)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the grant results to the PermissionsDispatcher-generated function, which calls
        // initMap, onPermissionDenied or onShowRationale.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    internal fun setMarkerAndRange() {
        // Removes the previous marker and circle but keeps the my-location layer, so repeated
        // calls don't stack overlays.
        aMap.clear(true)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_choose_location_point))
        // Replaces fixMarker on every call. This first assignment is what the commit check tests.
        fixMarker = aMap.addMarker(markerOptions)
        // The marker is placed by screen pixel, so its geographic position is wherever fixPoint
        // falls on the current map.
        fixMarker.setPositionByPixels(fixPoint.x, fixPoint.y)
        aMap.addCircle(
            CircleOptions()
                .center(fixMarker.position)
                .fillColor(forColor(R.color.theme_alpha_90))
                .strokeWidth(0f)
                .radius(radius)
        )
    }

    private fun getAddress(latLng: LatLonPoint) {
        // The dialog opened here is closed inside the coroutine once the lookup returns.
        showProgressDialog(R.string.loading)
        aMap.projection.toScreenLocation(LatLng(latLng.latitude, latLng.longitude)).apply {
            // Pins the map's center to the target's current pixel before the marker is redrawn.
            aMap.setPointToCenter(x, y)
        }
        rxLifeScope.launch {
            // A null result at any step shows the unknown-location text instead.
            locationDesc.text = getAddressDesc(supportActivity, latLng, radius.toFloat())?.regeocodeAddress?.formatAddress
                ?: forString(R.string.unknown_location)
            dismissProgressDialog()
            // The marker is redrawn only after the address text is set, so a commit always sends
            // the matching address.
            setMarkerAndRange()
        }
    }

    override fun onResume() {
        mapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The map view is destroyed before the base class tears down the fragment's views.
        mapView.onDestroy()
        super.onDestroyView()
    }
}
