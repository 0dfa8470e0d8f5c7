/*
 * Shows one fence taken from the hosting FenceSettingActivity's selectFence: a map centred on it
 * with a location marker and a filled circle of its radius, its address and radius text, and a
 * ring switch. The fragment forwards its own lifecycle callbacks to the MapView. Once aMap is set
 * in initialize, resume, pause and destroy reach the map. Toggling the switch or confirming
 * deletion posts a request behind a progress dialog, and each success sets RESULT_OK as the
 * fragment result.
 */
package com.mellabex.health.module.fence

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenlenix.jkit.JsonKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.Fence
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class FenceDetailFragment : CommonFragment() {

    /**
     * Lazy, so the cast runs on first use and throws ClassCastException if the host is any other
     * activity.
     */
    private val aty: FenceSettingActivity by lazy { supportActivity as FenceSettingActivity }

    lateinit var fenceInfo: Fence

    private lateinit var aMap: AMap

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The MapView gets onCreate with the saved state before the superclass's lazy-init step.
        // If the fragment is already resumed when lazy init runs, onResume is sent here, because
        // the regular onResume had nothing to forward yet.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
        if (isResumed) requireView().findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onResume() {
        super.onResume()
        // Checking aMap skips forwarding until initialize has fetched the map, so resume, pause
        // and destroy reach only a map that was set up.
        if (::aMap.isInitialized) view?.findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        if (::aMap.isInitialized) view?.findViewById<MapView>(R.id.mapView)?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        if (::aMap.isInitialized) view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
        super.onDestroyView()
    }

    override fun setViewLayout(): Int = R.layout.fragment_fence_detail

    override fun initialize() {
        // The !! throws if the activity has no selected fence when this view initializes.
        fenceInfo = aty.selectFence!!
        setAppBarTitle(fenceInfo.name)
        aMap = requireView().findViewById<MapView>(R.id.mapView).map
        initMap()
        requireView().findViewById<TextView>(R.id.address).text = fenceInfo.location
        requireView().findViewById<TextView>(R.id.fenceRadius).text =
            forString(R.string.fence_range_desc).format(fenceInfo.regionRange)
        // The switch is on only for remindModel 1 or 3. For example, 0 or 2 shows it off, while
        // toggling writes back only 1 or 0.
        requireView().findViewById<SwitchMaterial>(R.id.ringSwitch).isChecked =
            fenceInfo.remindModel == 1 || fenceInfo.remindModel == 3
    }

    override fun bindEvent() {
        // 拦截bottomSheet的所有事件（阻止底部地图事件）
        requireView().findViewById<View>(R.id.bottomSheet).setOnClickListener {}

        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<SwitchMaterial>(R.id.ringSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                rxLifeScope.execute({
                    // The path carries the fence's duid, and the body holds just remindModel: 1
                    // when checked, 0 when unchecked.
                    postRequest("/geography/fence/update/${fenceInfo.duid}",
                        hashMapOf("remindModel" to if (isChecked) 1 else 0),
                        false, false, CacheMode.ONLY_NETWORK)
                        .toParser(object : ResultBodyParser<Any>() {}).await()
                    // Reached only after await returns, so a failed request sets no result.
                    setFragmentResult(Activity.RESULT_OK, null)
                }, null,
                    { showProgressDialog(R.string.operating) },
                    { dismissProgressDialog() })
            }

        requireView().findViewById<View>(R.id.deleteFence).setOnClickListener {
            newAlertDialog(R.string.check_delete_fence, {
                rxLifeScope.execute({
                    val duid = fenceInfo.duid
                    // The body is a JSON array built from the duid parsed as JSON. It is sent with
                    // a "decrypt" header of "0" and with the decoder disabled.
                    RxHttp.postJsonArray("/geography/fence/del").apply {
                        addAll(JsonKit.parseToJson(duid))
                        addHeader("decrypt", "0")
                        setDecoderEnabled(false)
                    }.toParser(object : ResultBodyParser<Any>() {}).await()
                    setFragmentResult(Activity.RESULT_OK, null)
                    // The result is set before popping, so the previous screen receives RESULT_OK
                    // as this fragment leaves.
                    pop()
                }, null,
                    { showProgressDialog(R.string.operating) },
                    { dismissProgressDialog() })
            })
        }
    }

    private fun initMap() {
        val pt = LatLng(fenceInfo.lat, fenceInfo.lon)
        aMap.moveCamera(CameraUpdateFactory.newLatLng(pt))
        // Two separate camera moves: first centre on the fence, then set zoom level 15 around that
        // centre.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))

        aMap.uiSettings.apply {
            // All gestures are switched off first, then zoom and scroll are re-enabled. The user
            // can pan and pinch but cannot rotate or tilt, and no on-screen zoom buttons show.
            setAllGesturesEnabled(false)
            isZoomGesturesEnabled = true
            isScrollGesturesEnabled = true
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }

        // 添加定位点标记
        aMap.addMarker(MarkerOptions()
            .anchor(0.5f, 0.5f)
            .position(pt)
            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point)))

        // 创建GeoFence圆形区域
        aMap.addCircle(CircleOptions()
            .center(pt)
            .radius(fenceInfo.regionRange)
            .fillColor(forColor(R.color.theme_alpha_90))
            .strokeWidth(0f))
    }
}
