/*
 * Lists the device types the platform supports for the current user and opens the matching bind
 * screen on tap. initialize must run first, because it creates the lateinit adapter that bindEvent
 * and doExtra use. doExtra fetches watch and other device entries, joins them and hands them to
 * the adapter. The click handler routes on each entry's type code.
 */
package com.mellabex.health.module.home.mine

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.data.bloodPressure.bioDevice.Bio4GDeviceActivity
import com.mellabex.health.module.data.bloodSugar.glucometer.BindGlucometerActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class DeviceTypeListActivity : CommonActivity() {

    companion object {
        /**
         * Row adapter that shows a device's icon, name and introduction text.
         */
        class DeviceTypeAdapter(context: Context) : ListAdapter<PlatformSupportDevice>(context) {
            override fun fillContent(holder: Holder, position: Int, entity: PlatformSupportDevice) {
                ImageKit.with(context)
                    .load(entity.iconPath)
                    .into(holder.containerView?.findViewById<ImageView>(R.id.imgDevice)!!)
                holder.containerView?.findViewById<TextView>(R.id.title)!!.text = entity.deviceName
                holder.containerView?.findViewById<TextView>(R.id.subtitle)!!.text = entity.deviceIntroduce
            }
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_device_type
        }
    }

    private lateinit var deviceTypeAdapter: DeviceTypeAdapter

    override fun initialize() {
        setAppBarTitle(R.string.add_new_device)
        deviceTypeAdapter = DeviceTypeAdapter(this)
        findViewById<RecyclerView>(R.id.deviceTypeRecyclerView).adapter = deviceTypeAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }

        // The row's type code picks the bind screen; any code other than bs, bp or watch is
        // ignored.
        deviceTypeAdapter.setOnItemClickBlock { _, position, _ ->
            val deviceType = deviceTypeAdapter.getItem(position)
            when (deviceType.type) {
                // 血糖仪 => 血糖仪绑定Activity
                "bs" -> {
                    val intent = Intent(this, BindGlucometerActivity::class.java)
                    // The user id goes under "arg2" here but under "arg1" for the watch screen;
                    // these keys must match what each target screen reads.
                    intent.putExtra("arg2", UserConfigMMKV.user?.uid)
                    startActivity(intent)
                }
                // 血压计 => 血压计绑定Activity
                "bp" -> {
                    Bio4GDeviceActivity.showBind(this, userId = UserConfigMMKV.user?.uid)
                }
                // 手表 => 手表绑定Activity
                "watch" -> {
                    val intent = Intent(this, BindWatchActivity::class.java)
                    intent.putExtra("arg1", UserConfigMMKV.user?.uid)
                    // The watch entry's own imei is passed along so the bind screen gets the
                    // device identifier from the list response.
                    intent.putExtra("arg2", deviceType.imei)
                    startActivity(intent)
                }
            }
        }
    }

    override fun doExtra() {
        rxLifeScope.execute(
            {
                // The request is keyed by the current uid, and on network failure it falls back to
                // the cached response.
                val data = "/client/device/categorylist"
                    .getRequest(
                        hashMapOf("uid" to UserConfigMMKV.user?.uid),
                        false,
                        false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    )
                    .toParser(DoExtraDataParser())
                    .await()
                // Watches come first, followed by other devices, in one list.
                val deviceTypeList = data.watchList + data.deviceList
                // The joined list is converted to a mutable list for setData.
                deviceTypeAdapter.setData(deviceTypeList.toMutableList())
            },
            null,
            {
                // Shows a loading dialog before the request, and the last block dismisses it.
                showProgressDialog(R.string.loading)
            },
            {
                dismissProgressDialog()
            }
        )
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_device_type_list
    }

}
