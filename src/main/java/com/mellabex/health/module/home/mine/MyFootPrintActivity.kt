/*
 * Shows one person's location footprints for a single day, both as a list in a bottom sheet and as
 * markers joined by a line on an AMap map. The person is either the signed-in user or a family
 * member passed in the intent. Setup runs in initialize and bindEvent, then doExtra loads the
 * profile header and calls refresh. refresh fetches the day's points, sorts them newest first,
 * fills the adapter and hands the same list to refreshMap, so adapter positions and markerList
 * indexes line up. MapView lifecycle calls are forwarded by hand, and the locate button goes
 * through PermissionsDispatcher's generated permission check.
 */
package com.mellabex.health.module.home.mine

import android.Manifest
import android.annotation.SuppressLint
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
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.FootPrint
import com.mellabex.health.entity.FootPrintList
import com.mellabex.health.image.ImageKit
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.getDayDiff
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getCurrentLocation
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_my_foot_print.*
import kotlinx.coroutines.delay
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * PermissionsDispatcher generates getLocationWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from these annotations.
 */
@RuntimePermissions
class MyFootPrintActivity : CommonActivity() {

    /**
     * Falls back to the signed-in user's uid when no "arg1" extra is given, and is null only if
     * both are missing; comparing it with that uid decides between showing "me" and a family
     * member.
     */
    private val familyUserId: String? by lazy {
        intent?.getStringExtra("arg1") ?: UserConfigMMKV.user?.uid
    }

    private lateinit var adapter: FootPrintAdapter

    private lateinit var loadService: LoadService<Any>

    /**
     * Assigned in initialize, so refresh, refreshMap and getLocation must not run before it.
     */
    lateinit var aMap: AMap
    /**
     * The day being shown, starting at today; the arrow buttons and the calendar picker move it,
     * and each change is followed by refresh.
     */
    private var dayCalendar: Calendar = Calendar.getInstance()

    /**
     * Rebuilt by refreshMap in the same order as the adapter's data, so an item click at position
     * n centres the map on markerList[n].
     */
    val markerList = mutableListOf<Marker>()

    /**
     * Gives the day as a year-month-day string, used both as the request's date parameter and as
     * the date label.
     */
    private fun getDayStr(): String = TimeKit.toPatternString(
        dayCalendar.timeInMillis, "yyyy-MM-dd"
    )

    override fun setViewLayout(): Int = R.layout.activity_my_foot_print

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // MapView needs its saved state forwarded before it can be used, and the map is only read
        // in initialize.
        mapView.onCreate(savedInstanceState)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun initialize() {
        // Title uses the "me" string for the signed-in user; otherwise it uses the relation from
        // the cached family list, or the generic family string if no entry matches.
        val familyName = if (familyUserId == UserConfigMMKV.user?.uid) {
            forString(R.string.me)
        } else {
            UserConfigMMKV.liveFamilyList.value?.firstOrNull { it.familyUserId == familyUserId }?.relation
                ?: forString(R.string.family)
        }
        appBarTitle.text = forString(R.string.some_one_foot_print).format(familyName)
        aMap = mapView.map.apply {
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isTiltGesturesEnabled = false
            uiSettings.isRotateGesturesEnabled = false
        }
        adapter = FootPrintAdapter(this)
        recyclerView.adapter = adapter
        // LoadSir wraps the list so it can swap between the empty, error and normal content.
        loadService = LoadSir.getDefault().register(recyclerView)
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_foot_print_data)
            UIKit.invisible(view.findViewById<View>(R.id.action))
        }
        loadService.setCallBack(ListErrorCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.errorText).setText(R.string.network_weak)
            UIKit.invisible(view.findViewById<View>(R.id.action))
        }
        // The screen opens on today, so moving forward starts disabled; refresh sets it again
        // after every load.
        nextDate.alpha = 0.5f
        nextDate.isEnabled = false
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }

        previousDate.setOnClickListener {
            // Calendar.add carries over month and year boundaries, so going back from the first of
            // a month lands on the last day of the previous month.
            dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
            refresh()
        }

        nextDate.setOnClickListener {
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
            refresh()
        }

        selectedDate.setOnClickListener {
            // The picker opens only when a uid is known.
            familyUserId?.run {
                CalendarDialogFragment.newSelectedDateDialog(
                    "footprint",
                    this,
                    com.haibin.calendarview.Calendar().apply {
                        year = TimeKit.getYear(dayCalendar)
                        month = TimeKit.getMonth(dayCalendar) + 1
                        day = TimeKit.getDayOfMonth(dayCalendar)
                    }
                ) {
                    dayCalendar.set(it.year, it.month - 1, it.day)
                    refresh()
                }.show(supportFragmentManager, null)
            }
        }
        // The sheet is collapsed first so the map is visible. The delays space out the collapse,
        // the camera move and raising the marker so each can finish.
        adapter.setOnItemClickBlock { _, position, _ ->
            rxLifeScope.launch {
                val behavior = BottomSheetBehavior.from(bottomSheetLayout)
                delay(200)
                behavior.state = STATE_COLLAPSED
                delay(200)
                val footPrintSite = markerList[position]
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        footPrintSite.position
                    )
                )
                delay(300)
                footPrintSite.setToTop()
            }
        }
        BottomSheetBehavior.from(bottomSheetLayout).addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Arrow points one way while collapsed and the other in every other state.
                arrow.rotation = if (newState == STATE_COLLAPSED) 180f else 0f
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        arrowLayout.setOnClickListener {
            val behavior = BottomSheetBehavior.from(bottomSheetLayout)
            // Any state other than expanded, including collapsed, opens the sheet.
            if (behavior.state == STATE_EXPANDED) {
                behavior.state = STATE_COLLAPSED
            } else {
                behavior.state = STATE_EXPANDED
            }
        }
        locateNow.setOnClickListener {
            // Shows the app's own explanation dialog before the generated runtime permission check
            // runs.
            perAlertDialog(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                getLocationWithPermissionCheck()
            }
        }
    }

    override fun doExtra() {
        initUserInfo()
        refresh()
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    fun getLocation() {
        // As in refresh, the third and fourth lambdas show and dismiss the progress dialog around
        // the work; no error handler is given here.
        rxLifeScope.execute({
            val amapLocation = getCurrentLocation(this@MyFootPrintActivity)
            // A non-zero errorCode means the fix failed. Otherwise the position is stored first,
            // and the camera moves to the stored coordinates at zoom 12.
            if (amapLocation.errorCode != 0) {
                showCenterToast(R.string.location_fail_tip)
            } else {
                AppConfigMMKV.updateLocation(
                    amapLocation.latitude,
                    amapLocation.longitude
                )
                aMap.moveCamera(
                    CameraUpdateFactory.changeLatLng(
                        LatLng(
                            AppConfigMMKV.lat,
                            AppConfigMMKV.lng
                        )
                    )
                )
                aMap.moveCamera(CameraUpdateFactory.zoomTo(12f))
            }
        }, null, {
            showProgressDialog(R.string.locating_device_plz_wait)
        }, {
            dismissProgressDialog()
        })
    }

    fun refresh() {
        rxLifeScope.execute({
            val params = HashMap<String, Any?>()
            params["date"] = getDayStr()
            params["measureItemType"] = "footprint"
            // Uses the signed-in uid when familyUserId is null.
            params["uid"] = familyUserId ?: UserConfigMMKV.user?.uid
            // The cache mode tries the network and reads the cached response only when the request
            // fails.
            val dto: FootPrint = getRequest(
                "/measure/getDaily",
                params,
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<FootPrint>() {})
                .await()
            // Descending by uploadTime, so upload times 5, 9 and 7 come out as 9, 7, 5. Both the
            // list and the polyline then run from newest to oldest.
            val posList =
                dto.valueList.sortedWith { o1, o2 ->
                    o2.uploadTime.compareTo(o1.uploadTime)
                }.toMutableList()
            adapter.setData(posList)
            if (adapter.itemCount == 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            refreshMap(posList)
            // First placeholder counts distinct cities and the second counts points; three points
            // in two cities give 2 and 3.
            footPrintHis.text =
                forString(R.string.foot_print_history).format(
                    posList.map { it.city }.toSet().size,
                    posList.size
                )
            selectedDate.text = getDayStr()
            // Next is enabled only when getDayDiff reports a positive value for the selected day,
            // and it is dimmed to half opacity otherwise.
            nextDate.isEnabled = dayCalendar.getDayDiff() > 0
            nextDate.alpha = if (nextDate.isEnabled) {
                1f
            } else {
                0.5f
            }
        }, {
            // On failure the list shows the error view, but the date label still changes so it
            // matches the day that was attempted.
            loadService.showCallback(ListErrorCallback::class.java)
            selectedDate.text = getDayStr()
        }, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    private fun refreshMap(posList: List<FootPrintList>) {
        // Clearing the map removes the previous day's markers and line before new ones are drawn.
        aMap.clear()
        // markers are indexed by list position, so drop the ones removed with the map
        markerList.clear()
        if (posList.isEmpty()) {
            // A negative stored coordinate is treated as having no saved location, so the camera
            // is left where it is.
            if (AppConfigMMKV.lat < 0 || AppConfigMMKV.lng < 0) {
                return
            }
            aMap.moveCamera(
                CameraUpdateFactory.changeLatLng(
                    LatLng(
                        AppConfigMMKV.lat,
                        AppConfigMMKV.lng
                    )
                )
            )
            aMap.moveCamera(CameraUpdateFactory.zoomTo(12f))
            return
        }
        val list = posList.map {
            LatLng(it.lat, it.lon)
        }
        // Fits every point inside the view with 70 px padding, then zooms out one level so edge
        // markers are not pressed against the border.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getLatLangBounds(list), 70))
        aMap.moveCamera(CameraUpdateFactory.zoomBy(-1f))
        val tempIcon =
            BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_pass_point)
        val pointIcon =
            BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_stay_point)
        for (footPrintList in posList) {
            val latLng = LatLng(
                footPrintList.lat,
                footPrintList.lon
            )
            val markerOption = MarkerOptions().position(latLng)
            // Tag 0 gets the pass-through icon, and any other tag gets the stay-point icon.
            markerOption.icon(if (footPrintList.tag == 0) tempIcon else pointIcon)
            val marker = aMap.addMarker(markerOption)
            markerList.add(marker)
        }
        // Joins the points in list order, drawn with z-index 2.
        aMap.addPolyline(
            PolylineOptions().addAll(list).zIndex(2f).width(7f).color(
                forColor(
                    R.color.label_normal
                )
            )
        )
        // Returning true marks the click as handled after centring the camera on the tapped
        // marker.
        aMap.addOnMarkerClickListener { marker ->
            aMap.animateCamera(
                CameraUpdateFactory.newLatLng(
                    marker.position
                )
            )
            true
        }
    }

    private fun initUserInfo() {
        // A family member missing from the cached list leaves the avatar and name untouched.
        if (familyUserId == UserConfigMMKV.user?.uid) {
            ImageKit.with(this)
                .load(UserConfigMMKV.user?.requireAvatar)
                .centerCrop()
                .avatar()
                .into(userAvatar)
            userName.text = UserConfigMMKV.user?.nickName
        } else {
            val family =
                UserConfigMMKV.liveFamilyList.value?.firstOrNull { it.familyUserId == familyUserId }
                    ?: return
            ImageKit.with(this)
                .load(family.requireAvatar)
                .centerCrop()
                .avatar()
                .into(userAvatar)
            userName.text = family.fmNickName
        }
    }

    /**
     * Every point is included, so the bounds are the smallest box holding them all; refreshMap
     * calls this only with a non-empty list.
     */
    private fun getLatLangBounds(list: List<LatLng>): LatLngBounds {
        val latLngBoundsBuilder = LatLngBounds.builder()
        for (latLng in list) {
            latLngBoundsBuilder.include(latLng)
        }
        return latLngBoundsBuilder.build()
    }

    //------------------------------------map-------------------------------------

    override fun onResume() {
        // The MapView is paused, resumed and destroyed together with the activity.
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onShowRationale() {
        // The dialog's confirm action opens this app's system settings page so the permission can
        // be granted there.
        newAlertDialog(
            R.string.need_gps_location_permission, {
            IntentKit.toAppSettingPage(this)
        })
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
    fun onPermissionDenied() {
        showCenterToast(R.string.lack_of_needed_permission)
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
        // Hands the result to the generated dispatcher, which calls getLocation when the
        // permission is granted and onPermissionDenied when it is refused.
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
