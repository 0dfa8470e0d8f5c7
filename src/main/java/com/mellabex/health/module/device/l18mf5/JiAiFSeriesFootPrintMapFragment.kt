/*
 * Shows one day's footprint points, for the account owner or a family member, both on an AMap map
 * and in a list inside a bottom sheet. The date controls and the calendar dialog change
 * dayCalendar and then call refresh(). refresh() downloads that day's points, fills the adapter
 * and switches the load state. It then rebuilds the markers and polyline through refreshMap() and
 * updates the date and locate controls. markerList is filled in the same order as the adapter
 * data, so a list position selects its marker. The fragment forwards its lifecycle calls to
 * mapView.
 */
package com.mellabex.health.module.device.l18mf5

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.DeviceInfoData
import com.mellabex.health.entity.FootPrint
import com.mellabex.health.entity.FootPrintList
import com.mellabex.health.image.ImageKit
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.getDayDiff
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.home.mine.FootPrintAdapter
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_f_series_foot_print_map.*
import rxhttp.repeat
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar
import kotlinx.coroutines.delay

class JiAiFSeriesFootPrintMapFragment : CommonFragment() {
    internal val aty: UserWatchInfoActivity by lazy {
        supportActivity as UserWatchInfoActivity
    }

    private val familyName: String? by lazy {
        arguments?.getString("arg2")
    }

    private val familyDeviceImei: String? by lazy {
        arguments?.getString("arg3")
    }

    private lateinit var adapter: FootPrintAdapter

    private lateinit var loadService: LoadService<Any>

    internal lateinit var aMap: AMap

    /**
     * 选择的日期
     */
    internal val dayCalendar: Calendar = Calendar.getInstance()
    /**
     * Recomputed on every read, so it always reflects the latest change to dayCalendar, formatted
     * as yyyy-MM-dd.
     */
    private val dayStr
        get() = TimeKit.toPatternString(this.dayCalendar.timeInMillis, "yyyy-MM-dd")

    /**
     * 亲情账号
     */
    internal val familyUserId: String? by lazy {
        // Read once from the host activity. A null value makes refresh() fall back to the
        // logged-in user's uid, and a null or empty value sends isFamily = false when locating.
        aty.userId
    }

    /**
     * Holds markers in the same order as the list passed to refreshMap(), so an adapter position
     * indexes straight into this list.
     */
    internal val markerList: MutableList<Marker> = mutableListOf()

    override fun setViewLayout(): Int = R.layout.fragment_f_series_foot_print_map

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // MapView needs onCreate with the saved state before its map is used, so this is forwarded
        // ahead of super.
        mapView.onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        // Uses familyName when present, otherwise the "mine" string, as the title argument.
        appBarTitle.text = String.format(forString(R.string.some_one_foot_print), familyName ?: forString(R.string.mine))

        // Turns off the zoom buttons, tilt gestures and rotate gestures, leaving pan and pinch
        // zoom.
        aMap = mapView.map.apply {
            this.uiSettings.isZoomControlsEnabled = false
            this.uiSettings.isTiltGesturesEnabled = false
            this.uiSettings.isRotateGesturesEnabled = false
        }

        adapter = FootPrintAdapter(supportActivity)

        recyclerView.adapter = adapter


        // Wraps the list so empty and error placeholders can replace it. Both placeholders get
        // custom text and hide their action button.
        loadService = LoadSir.getDefault().register(recyclerView)
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_foot_print_data)
            UIKit.invisible(view.findViewById<View>(R.id.action))
        }
        loadService.setCallBack(ListErrorCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.errorText).setText(R.string.network_weak)
            UIKit.invisible(view.findViewById<View>(R.id.action))
        }
        // dayCalendar starts at the current time, so there is no later day to move to. refresh()
        // recomputes this state afterwards.
        nextDate.isEnabled = false
        nextDate.alpha = 0.5F
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }

        previousDate.setOnClickListener {
            // Steps back one day. refresh() then reloads the data and re-enables nextDate.
            this.dayCalendar.add(Calendar.DATE, -1)
            refresh()
        }

        nextDate.setOnClickListener {
            this.dayCalendar.add(Calendar.DATE, 1)
            refresh()
        }

        selectedDate.setOnClickListener {
            // Without a selected family id the click does nothing.
            val memberId = UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener

            val initCal = com.haibin.calendarview.Calendar()
            initCal.apply {
                year = TimeKit.getYear(dayCalendar)
                month = TimeKit.getMonth(dayCalendar) + 1
                day = TimeKit.getDayOfMonth(dayCalendar)
            }

            val dialog = CalendarDialogFragment.newSelectedDateDialog("footprint", memberId, initCal) { calendar ->
                dayCalendar.set(Calendar.YEAR, calendar.year)
                dayCalendar.set(Calendar.MONTH, calendar.month - 1)
                dayCalendar.set(Calendar.DATE, calendar.day)

                refresh()
            }
            dialog.show(this.parentFragmentManager, null)
        }


        this.adapter.setOnItemClickBlock { _, position, _ ->
            rxLifeScope.launch {
                // Collapses the sheet so the map is visible, then centers on the marker at the
                // tapped position and raises it above overlapping markers. The delays space these
                // steps out.
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
                delay(200)
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                delay(200)

                val marker = this@JiAiFSeriesFootPrintMapFragment.markerList[position]
                this@JiAiFSeriesFootPrintMapFragment.aMap.moveCamera(CameraUpdateFactory.newLatLng(marker.position))
                delay(300)
                marker.setToTop()
            }
        }

        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // A past day hides locateNow, and both callbacks then leave it untouched.
                // Otherwise it is disabled while the sheet is expanded and fades with slideOffset:
                // offset 0 gives alpha 1, offset 1 gives alpha 0.
                if (locateNow.visibility == View.INVISIBLE) {
                    return
                }
                locateNow.isEnabled = newState != BottomSheetBehavior.STATE_EXPANDED
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (locateNow.visibility == View.INVISIBLE) {
                    return
                }
                locateNow.alpha = 1F - slideOffset
            }
        })

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Flips the arrow 180 degrees when collapsed and resets it in every other state.
                arrow.rotation = if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    180F
                } else {
                    0F
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        arrowLayout.setOnClickListener {
            val behavior = BottomSheetBehavior.from(bottomSheetLayout)
            // Toggles between expanded and collapsed. Any other state, such as dragging, counts as
            // not expanded and expands the sheet.
            if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        locateNow.setOnClickListener {
            execute(this.rxLifeScope, {
                // Captured before the request so only a position reported after this moment counts
                // as fresh.
                val start = System.currentTimeMillis()
                val isFamily = familyUserId.isNullOrEmpty().not()
                JiAiFSeriesNetworkService.locateImmediately(isFamily)

                // Poll the device until it reports a position newer than the request
                var flag = false
                // Requests the device record up to 5 times, 4000 ms apart. The lambda stores
                // whether the response's update time is at or after start and returns that value,
                // so flag reflects the last response received.
                val deviceInfo = getRequest("/device/getByUuid", hashMapOf("uuid" to aty.imei))
                    .toParser(object : ResultBodyDataParser<DeviceInfoData>() {})
                    .repeat(5, 4000) { deviceInfoData ->
                        flag = deviceInfoData.updateTimeInMillis >= start
                        flag
                    }.await()

                // Success needs a fresh report and both coordinates. Only then is the day reloaded
                // to show the new point.
                if (flag && deviceInfo.lat != null && deviceInfo.lon != null) {
                    refresh()
                    showCenterToast(R.string.locate_device_successful)
                } else {
                    showCenterToast(R.string.location_fail_tip)
                }
            }, onError = null, onStart = {
                showProgressDialog(R.string.locating_device_plz_wait)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        this.initUserInfo()
        this.refresh()
    }

    internal fun refresh() {
        // Without a logged-in user nothing is requested.
        val user = UserConfigMMKV.getUser() ?: return

        execute(this.rxLifeScope, {
            // Asks the network first and falls back to cached data when the request fails, so an
            // offline view can still show an earlier result.
            val footPrint = getRequest("/measure/getDaily", hashMapOf(
                "date" to dayStr,
                "measureItemType" to "footprint",
                "uid" to (familyUserId ?: user.uid)
            ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).toParser(object : ResultBodyDataParser<FootPrint>() {})
                .await()

            val valueList = footPrint.valueList

            adapter.setData(valueList)
            if (adapter.itemCount == 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }

            refreshMap(valueList)

            // locateNow stays visible only while the end of the selected day has not yet passed.
            // Earlier days have no live position to request.
            val endTimeInMillisOfToday = TimeKit.endTimeInMillisOfToday(dayCalendar)
            locateNow.visibility = if (endTimeInMillisOfToday < System.currentTimeMillis()) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

            // Fills in distinct cities and total points. For example, 5 points across 2 cities
            // gives 2 and 5.
            footPrintHis.text = String.format(
                forString(R.string.foot_print_history),
                valueList.map { it.city }.toSet().size, valueList.size
            )

            selectedDate.text = dayStr

            // nextDate is enabled only when getDayDiff() on the selected day is positive.
            nextDate.isEnabled = dayCalendar.getDayDiff() > 0
            nextDate.alpha = if (nextDate.isEnabled) 1F else 0.5F
        }, onError = {
            this.loadService.showCallback(ListErrorCallback::class.java)
            selectedDate.text = dayStr
        }, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })

    }

    private fun refreshMap(posList: List<FootPrintList>) {
        // Clears the map and markerList together so list positions keep matching markers.
        aMap.clear()
        markerList.clear()
        if (posList.isEmpty()) {
            // With no points, the camera centers on the stored location at zoom 12. If either
            // stored coordinate is negative, the camera is left as it is.
            if (AppConfigMMKV.lat < 0 || AppConfigMMKV.lng < 0) {
                return
            }
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(AppConfigMMKV.lat, AppConfigMMKV.lng)))
            this.aMap.moveCamera(CameraUpdateFactory.zoomTo(12F))
            return
        }

        val latLngList = posList.map {
            LatLng(it.lat, it.lon)
        }

        // Fits every point with 70 px padding, then zooms out one more level for extra margin.
        this.aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getLatLangBounds(latLngList), 70))
        this.aMap.moveCamera(CameraUpdateFactory.zoomBy(-1F))

        val passDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_pass_point)
        val stayDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_stay_point)
        posList.forEach {
            val markerOptions = MarkerOptions().position(LatLng(it.lat, it.lon))
            // Tag 0 uses the pass-point icon, and every other tag uses the stay-point icon.
            markerOptions.icon(if (it.tag == 0) {
                passDescriptor
            } else {
                stayDescriptor
            })
            val marker = aMap.addMarker(markerOptions)
            this.markerList.add(marker)
        }

        // Joins the points in list order. zIndex 2 controls its draw order among the map overlays.
        val polylineOptions = PolylineOptions()
            .addAll(latLngList)
            .zIndex(2F)
            .width(7F)
            .color(forColor(R.color.label_normal))

        this.aMap.addPolyline(polylineOptions)

        // Returning true consumes the click, so tapping a marker only animates the camera to it.
        this.aMap.addOnMarkerClickListener {
            this.aMap.animateCamera(CameraUpdateFactory.newLatLng(it.position))
            true
        }
    }


    /**
     * 初始化用户信息，头像，昵称
     */
    private fun initUserInfo() {
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.launch {
            // Looks up the live family list for an entry whose familyUserId matches. If none
            // matches, including when the list value is null, the logged-in user's avatar and
            // nickname are shown.
            val relativeX = UserConfigMMKV.getLiveFamilyList()
                .value
                ?.find {
                    it.familyUserId == familyUserId
                }

            if (relativeX == null) {
                this@JiAiFSeriesFootPrintMapFragment.userAvatar.auto(user)
                this@JiAiFSeriesFootPrintMapFragment.userName.text = user.nickName
            } else {
                ImageKit.with(this@JiAiFSeriesFootPrintMapFragment).load(relativeX.requireAvatar).avatar().into(userAvatar)
                userName.text = relativeX.nickName
            }
        }
    }

    /**
     * 通过解析List<LatLng>获取LatLngBounds
     *
     * @param list LatLngList
     * @return LatLngBounds
     */
    private fun getLatLangBounds(list: List<LatLng>): LatLngBounds {
        // Grows a bounding box over every point. refreshMap() only calls this with a non-empty
        // list.
        val builder = LatLngBounds.builder()
        for (latLng in list) {
            builder.include(latLng)
        }
        return builder.build()
    }


    override fun onResume() {
        // The map must be resumed and paused together with the fragment, so each lifecycle call is
        // forwarded before super.
        mapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Releases the map when the view is destroyed, before the base class tears down the view.
        mapView.onDestroy()
        super.onDestroyView()
    }
}
