/*
 * Shows one wearer's location footprints for a chosen day on an AMap map and in a bottom-sheet
 * list, and lets the user ask the watch to report its position now. initialize sets up the map,
 * the list adapter and the empty and error views, and doExtra then fills the user header and calls
 * refresh. refresh runs again after every date change and after a successful locate. It fetches
 * the day's points, fills the adapter, redraws markers and the route through refreshMap, and
 * updates the date label and the locate and next-day buttons. The MapView must be handed the
 * fragment's lifecycle calls, which the overrides at the end forward.
 */
package com.mellabex.health.module.device.mf2

import android.os.Bundle
import android.view.View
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
import com.zenlenix.jkit.dayOfMonth
import com.zenlenix.jkit.endTimeInMillisOfToday
import com.zenlenix.jkit.invisible
import com.zenlenix.jkit.month
import com.zenlenix.jkit.toPatternString
import com.zenlenix.jkit.year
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
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesNetworkService
import com.mellabex.health.module.home.mine.FootPrintAdapter
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_f_series_foot_print_map.*
import kotlinx.coroutines.delay
import rxhttp.repeat
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MF2FootPrintMapFragment : CommonFragment() {

    private lateinit var adapter: FootPrintAdapter

    private lateinit var loadService: LoadService<Any>

    internal lateinit var aMap: AMap

    /**
     * The cast runs on first use and throws if the fragment is attached to any other activity
     * type.
     */
    internal val aty: UserWatchInfoActivity by lazy {
        supportActivity as UserWatchInfoActivity
    }

    /**
     * This is the day being shown. It starts at the current moment and is changed in place by the
     * previous and next buttons and by the calendar dialog. Only its date part reaches the server,
     * through dayStr.
     */
    internal var dayCalendar: Calendar = Calendar.getInstance()

    /**
     * The yyyy-MM-dd text is both the request's date parameter and the label on selectedDate.
     */
    private val dayStr: String
        get() = dayCalendar.timeInMillis.toPatternString("yyyy-MM-dd")

    /**
     * When this is null, refresh asks for the signed-in user's own footprints and the calendar
     * dialog is not offered.
     */
    private val familyUserId by lazy {
        aty.userId
    }

    /**
     * When the argument is missing, the title falls back to the "mine" string.
     */
    private val familyName by lazy {
        arguments?.getString("arg2")
    }

    private val familyDeviceImei by lazy {
        arguments?.getString("arg3")
    }

    /**
     * Markers are added in the same order as the list handed to the adapter, so an adapter
     * position picks its marker here. refreshMap clears and refills it.
     */
    internal val markerList = arrayListOf<Marker>()
    override fun setViewLayout() = R.layout.fragment_f_series_foot_print_map

    /**
     * AMap's MapView must get onCreate with the saved state before its map is used, so it is
     * forwarded ahead of the base call.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        mapView.onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        appBarTitle.text = forString(R.string.some_one_foot_print).format(
            familyName ?: forString(R.string.mine)
        )
        // aMap is lateinit, so any map use before initialize runs throws.
        aMap = mapView.map

        aMap.uiSettings.run {
            isZoomControlsEnabled = false
            isTiltGesturesEnabled = false
            isRotateGesturesEnabled = false
        }
        adapter = FootPrintAdapter(supportActivity)
        recyclerView.adapter = adapter
        // Registering on the recycler view lets the empty and error layouts take the list's place.
        loadService = LoadSir.getDefault().register(recyclerView)

        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_foot_print_data)
            view.findViewById<View>(R.id.action).invisible()
        }
        loadService.setCallBack(ListErrorCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.errorText).setText(R.string.network_weak)
            view.findViewById<View>(R.id.action).invisible()
        }
        // The first day shown is today, so moving forward starts disabled. refresh recomputes this
        // after each load.
        nextDate.alpha = 0.5f
        nextDate.isEnabled = false
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        // Both arrows shift dayCalendar by one day and reload. refresh disables the next arrow
        // again when getDayDiff is not positive.
        previousDate.setOnClickListener {
            dayCalendar.add(Calendar.DATE, -1)
            refresh()
        }
        nextDate.setOnClickListener {
            dayCalendar.add(Calendar.DATE, 1)
            refresh()
        }

        selectedDate.setOnClickListener {
            // The calendar marks the wearer's days; with no wearer id it is not shown.
            val familyId = familyUserId
            if (familyId != null) {
                val calendar = com.haibin.calendarview.Calendar().apply {
                    year = dayCalendar.year
                    // java.util.Calendar counts months from 0 and this calendar type counts them
                    // from 1. March is 2 in dayCalendar and 3 here, and the callback below
                    // subtracts the 1 again.
                    month = dayCalendar.month + 1
                    day = dayCalendar.dayOfMonth
                }
                val calendarDialogFragment = CalendarDialogFragment.newSelectedDateDialog(
                    "footprint",
                    familyId,
                    calendar
                ) {
                    dayCalendar.set(it.year, it.month - 1, it.day)
                    refresh()
                }
                calendarDialogFragment.show(parentFragmentManager, null)
            }
        }
        // The position indexes markerList, which matches the adapter's order.
        adapter.setOnItemClickBlock { _, position, _ ->
            rxLifeScope.launch {
                // Collapse the sheet first, then focus the map on the tapped point
                val behavior = BottomSheetBehavior.from(bottomSheetLayout)
                // Each pause gives the previous step time to play out before the next one: first
                // the sheet collapses, then the camera moves, then the marker is raised above the
                // others.
                delay(200)
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                delay(200)
                val marker = markerList[position]
                aMap.moveCamera(CameraUpdateFactory.newLatLng(marker.position))
                delay(300)
                marker.setToTop()
            }
        }

        // The locate button is disabled while the sheet is fully expanded and fades as the sheet
        // opens. alpha = 1 - slideOffset, so a half-open sheet (0.5) gives alpha 0.5. When refresh
        // has hidden the button for a past day, both handlers return early and leave it untouched.
        BottomSheetBehavior.from(bottomSheetLayout).addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            if (locateNow.visibility == View.INVISIBLE) return
                            locateNow.isEnabled = false
                        }
                        else -> {
                            if (locateNow.visibility == View.INVISIBLE) return
                            locateNow.isEnabled = true
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    if (locateNow.visibility == View.INVISIBLE) return
                    locateNow.alpha = 1 - slideOffset
                }
            }
        )

        BottomSheetBehavior.from(bottomSheetLayout).addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // The arrow is turned 180 degrees only while the sheet is collapsed. Every
                    // other state, including dragging and settling, sets it back to 0.
                    arrow.rotation = when (newState) {
                        BottomSheetBehavior.STATE_COLLAPSED -> 180f
                        else -> 0f
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            }
        )

        // Any state other than expanded, such as collapsed or mid-drag, counts as closed, so a tap
        // expands the sheet.
        arrowLayout.setOnClickListener {
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
            bottomSheetBehavior.run {
                if (state == BottomSheetBehavior.STATE_EXPANDED) {
                    state = BottomSheetBehavior.STATE_COLLAPSED
                } else {
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        locateNow.setOnClickListener {
            rxLifeScope.execute({
                // The time of the request is kept so that only a position reported after it counts
                // as a fresh fix.
                val start = System.currentTimeMillis()
                // The L18 screen shares this map; its watch locates with its own command.
                if (aty.modelInfo?.product?.uppercase() == "IBEN-L18") {
                    JiAiFSeriesNetworkService.locateImmediately(familyUserId != UserConfigMMKV.user?.uid)
                } else {
                    MF2NetworkService.locateNow()
                }

                // Poll the device info until it reports a position newer than the request
                var flag = false
                // The device info is requested repeatedly with a count of 5 and a 4000 ms
                // interval. Repeating stops early once the block returns true. flag keeps the
                // result for the last response received.
                val data = getRequest("/device/getByUuid", hashMapOf("uuid" to aty.imei))
                    .toParser(object : ResultBodyDataParser<DeviceInfoData>() {})
                    .repeat(5, 4000) {
                        flag = it.updateTimeInMillis >= start
                        flag
                    }.await()

                // Success needs both a fresh update time and non-null coordinates. Otherwise the
                // failure toast is shown.
                if (flag && data.lat != null && data.lon != null) {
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
        initUserInfo()
        refresh()
    }

    internal fun refresh() {
        // Nothing loads when no user is signed in.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            val params = HashMap<String, Any>().apply {
                put("date", dayStr)
                put("measureItemType", "footprint")
                // Another family member's id takes precedence, and the signed-in user's uid is the
                // fallback.
                put("uid", familyUserId ?: user.uid)
            }
            // The request goes to the network first and falls back to the cached response only
            // when the network request fails.
            val result = getRequest(
                "/measure/getDaily", params, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<FootPrint>() {}).await()
            val valueList = result.valueList
            adapter.setData(valueList)
            // The adapter's count is checked after setData, so an empty valueList shows the
            // no-footprint layout.
            if (adapter.itemCount == 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            // 更新地图
            refreshMap(valueList)

            // 不是当天,则关闭重新定位功能
            if (dayCalendar.endTimeInMillisOfToday() < System.currentTimeMillis()) {
                // The locate button is hidden once the selected day's end has already passed.
                // Locating only makes sense for today.
                locateNow.visibility = View.INVISIBLE
            } else {
                locateNow.visibility = View.VISIBLE
            }
            // The first value counts distinct city values and the second counts points. For
            // example, points in cities A, A and B give 2 and 3.
            footPrintHis.text = forString(R.string.foot_print_history).format(
                valueList.map {
                    it.city
                }.toSet().size,
                valueList.size
            )
            selectedDate.text = dayStr
            // The alpha mirrors the enabled state, matching the greyed-out start set in
            // initialize.
            nextDate.isEnabled = dayCalendar.getDayDiff() > 0
            nextDate.alpha = if (nextDate.isEnabled) 1f else 0.5f
        }, onError = {
            loadService.showCallback(ListErrorCallback::class.java)
            selectedDate.text = dayStr
        }, onStart = {
            showProgressDialog(R.string.loading)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    /**
     * 刷新地图
     */
    private fun refreshMap(posList: List<FootPrintList>) {
        // Clearing the map removes earlier markers, the route and overlays. markerList is emptied
        // with it so positions stay aligned.
        aMap.clear()
        markerList.clear()
        if (posList.isEmpty()) {
            // With no points, the camera moves to the stored coordinates at zoom 12. If either
            // stored value is below zero, the camera is left where it is.
            if (AppConfigMMKV.lat < 0.0 || AppConfigMMKV.lng < 0.0) return
            aMap.moveCamera(
                CameraUpdateFactory.changeLatLng(
                    LatLng(AppConfigMMKV.lat, AppConfigMMKV.lng)
                )
            )
            aMap.moveCamera(CameraUpdateFactory.zoomTo(12f))
        } else {
            val list = posList.map {
                LatLng(it.lat, it.lon)
            }
            // The camera fits all points with 70 pixels of padding and then zooms out one more
            // level.
            aMap.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    getLatLangBounds(list), 70
                )
            )
            aMap.moveCamera(CameraUpdateFactory.zoomBy(-1f))

            val ic_location_pass_point = BitmapDescriptorFactory.fromResource(
                R.mipmap.ic_location_pass_point
            )

            val ic_location_stay_point = BitmapDescriptorFactory.fromResource(
                R.mipmap.ic_location_stay_point
            )
            // A tag of 0 draws a pass-through icon. Any other tag draws a stay icon.
            posList.forEach {
                val markerOptions = MarkerOptions().position(LatLng(it.lat, it.lon))
                markerOptions.icon(
                    if (it.tag == 0) {
                        ic_location_pass_point
                    } else {
                        ic_location_stay_point
                    }
                )
                val addMarker = aMap.addMarker(markerOptions)
                markerList.add(addMarker)
            }
            // The route joins the points in list order and is drawn at z-index 2.
            aMap.addPolyline(
                PolylineOptions().addAll(list).zIndex(2f).width(7f)
                    .color(forColor(R.color.label_normal))
            )
            // Returning true marks the tap as handled, so the map does only this camera animation.
            aMap.addOnMarkerClickListener {
                aMap.animateCamera(CameraUpdateFactory.newLatLng(it.position))
                true
            }
        }
    }

    /**
     * The family entry whose id matches familyUserId supplies the avatar and name. If the list is
     * absent or has no match, the signed-in user is shown instead.
     */
    private fun initUserInfo() {
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.launch {
            val list = UserConfigMMKV.liveFamilyList.value
            val first = list?.firstOrNull {
                it.familyUserId == familyUserId
            }
            if (first == null) {
                userAvatar.auto(user)
                userName.text = user.nickName
            } else {
                ImageKit.with(this@MF2FootPrintMapFragment).load(first.requireAvatar).avatar()
                    .into(userAvatar)
                userName.text = first.nickName
            }
        }
    }

    /**
     * refreshMap calls this only with a non-empty list, so the builder always has at least one
     * point to include.
     */
    private fun getLatLangBounds(list: List<LatLng>): LatLngBounds {
        val builder = LatLngBounds.builder()
        list.forEach {
            builder.include(it)
        }
        return builder.build()
    }

    /**
     * MapView needs these lifecycle calls forwarded to render and pause correctly.
     */
    override fun onResume() {
        mapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    /**
     * The map is destroyed along with the view that holds it, not with the fragment.
     */
    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }
}
