/*
 * Shows the signed-in user's devices in a list that is reloaded from the server on every resume,
 * and opens a bind or info screen for each device depending on its type and state. The app-bar
 * button opens a popup that offers a QR scan or a device-type list. When a scan returns an IMEI,
 * the watch bind screen opens. The nested adapter draws the rows and reports content taps and
 * delete taps through two callback fields. bindEvent assigns those fields to the adapter that
 * initialize creates, so initialize has to run first. A delete calls the server first, then
 * removes the row locally and shows the empty view once no rows are left.
 */
package com.mellabex.health.module.home.mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.ListPopupView
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.image.ImageKit
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.data.bloodPressure.bioDevice.Bio4GDeviceActivity
import com.mellabex.health.module.data.bloodSugar.glucometer.BindGlucometerActivity
import com.mellabex.health.module.data.bloodSugar.glucometer.GlucometerInfoActivity
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.scan.ScanQRCodeActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.deleteRequest
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.SwipeMenuLayout
import kotlinx.android.synthetic.main.activity_my_device.*
import kotlinx.android.synthetic.main.item_rv_my_device.*
import razerdp.basepopup.BasePopupWindow
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * 我的设备
 */
class MyDeviceActivity : CommonActivity() {

    override fun setViewLayout(): Int {
        return R.layout.activity_my_device
    }

    /**
     * Built on the first tap of the add button and reused afterwards; its list and click handler
     * are set again each time it opens.
     */
    private val listPopupView: ListPopupView by lazy { buildListPopupWindow() }

    /**
     * Switches the recycler view between the list and the empty placeholder; assigned in
     * initialize before onResume uses it.
     */
    private lateinit var loadService: LoadService<*>
    private lateinit var myDeviceAdapter: MyDeviceAdapter
    /**
     * Registered while the activity is being constructed, because the result API requires
     * registration before the activity starts.
     */
    private val scanActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // The scanned IMEI comes back under "arg1"; a cancelled scan or an empty value opens
            // nothing.
            val imei = it.data?.getStringExtra("arg1")
            if (imei.isNullOrEmpty()) return@registerForActivityResult
            startActivity(Intent(this, BindWatchActivity::class.java).apply {
                putExtra("arg1", UserConfigMMKV.user?.uid)
                putExtra("arg2", imei)
            })
        }

    override fun initialize() {
        setAppBarTitle(R.string.my_device)
        setAppBarOptionButton(R.drawable.ic_add)
        myDeviceAdapter = MyDeviceAdapter(this)
        myDeviceRecyclerView.adapter = myDeviceAdapter
        loadService = LoadSir.getDefault().register(myDeviceRecyclerView)
        // The empty view's text is set once here, so every later showCallback with
        // ListEmptyCallback shows the no-watch message.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_connect_watch_yet)
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
        appBarRightButton.setOnClickListener {
            // Index 0 is the scan and index 1 the device type list, matching the branches of the
            // when below.
            listPopupView.setList(mutableListOf("扫一扫", "设备列表"))
            listPopupView.setOnItemClick {
                when (it) {
                    0 -> {
                        scanActivityLauncher.launch(Intent(this, ScanQRCodeActivity::class.java))
                    }
                    1 -> {
                        startActivity(Intent(this, DeviceTypeListActivity::class.java))
                    }
                }
                listPopupView.dismiss()
            }
            listPopupView.showPopupWindow(appBarRightButton)
        }
        // "bs" and "bp" devices treat state 0 as unbound and ask for confirmation before binding.
        // Any other type counts as bound when online is 1 or 0. For example, a watch with online 2
        // gets the bind dialog.
        myDeviceAdapter.onContentClickBlock = { pos ->
            val entity = myDeviceAdapter.getItem(pos)
            if (entity.type == "bs") {
                if (entity.state == 0) {
                    newAlertDialog(R.string.sure_to_connect_to_this_device,
                        {
                            startActivity(Intent(this, BindGlucometerActivity::class.java).apply {
                                putExtra("arg1", entity.imei)
                                putExtra("arg2", UserConfigMMKV.user?.uid)
                            })
                        })
                } else {
                    // The info screen receives the uid under "arg3", while the bind branch above
                    // sends it under "arg2".
                    startActivity(Intent(this, GlucometerInfoActivity::class.java).apply {
                        putExtra("arg1", entity.imei)
                        putExtra("arg3", UserConfigMMKV.user?.uid)
                    })
                }

            } else if (entity.type == "bp") {
                if (entity.state == 0) {
                    //绑定血压设备
                    newAlertDialog(R.string.sure_to_connect_to_this_device, {
                        // A missing IMEI is sent to the bind screen as an empty string, while the
                        // info branch below passes it unchanged.
                        Bio4GDeviceActivity.showBind(this, entity.imei ?: "", UserConfigMMKV.user?.uid)
                    })
                } else {
                    Bio4GDeviceActivity.showInfo(this, entity.imei, UserConfigMMKV.user?.uid)
                }
            } else {
                if (entity.online == 1 || entity.online == 0) {
                    startActivity(Intent(this, UserWatchInfoActivity::class.java).apply {
                        putExtra("arg1", UserConfigMMKV.user?.uid)
                        putExtra("arg2", entity.imei)
                    })
                } else {
                    newAlertDialog(R.string.sure_to_connect_to_this_device,
                        {
                            startActivity(Intent(this, BindWatchActivity::class.java).apply {
                                putExtra("arg1", UserConfigMMKV.user?.uid)
                                putExtra("arg2", entity.imei)
                            })
                        })
                }
            }
        }
        // The adapter sends -1 for rows it treats as bound (online 1 or 0), so those only close
        // the menu and show a toast. Other rows are deleted only after confirmation, and either
        // answer closes the swipe menu.
        myDeviceAdapter.onDelClickBlock = { swipeMenuLayout, pos ->
            if (pos < 0) {
                swipeMenuLayout.quickClose()
                showCenterToast(R.string.unbind_before_deleting)
            } else {
                newAlertDialog(R.string.sure_to_delete_device, {
                    swipeMenuLayout.quickClose()
                    delDevice(pos, myDeviceAdapter.getItem(pos))
                }, {
                    swipeMenuLayout.quickClose()
                })
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list reflects binds or deletes made on other screens. The
        // cache is read only when the network request fails. The two trailing lambdas show and
        // dismiss the progress dialog around the request.
        rxLifeScope.execute({
            val list = getRequest(
                "/user/device/getUserMatch",
                hashMapOf("uid" to UserConfigMMKV.user?.uid),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<PlatformSupportDevice>() {}).await()
            myDeviceAdapter.setData(list)
            // Reads the count straight after setData, so an empty server list switches to the
            // placeholder.
            if (myDeviceAdapter.itemCount > 0) {
                loadService.showSuccess()
            } else {
                loadService.showCallback(ListEmptyCallback::class.java)
            }
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })

    }


    private fun delDevice(pos: Int, entity: PlatformSupportDevice) {
        rxLifeScope.execute({
            val params = hashMapOf<String, Any>()
            // Without a signed-in user the block returns before any request is made, so nothing is
            // deleted.
            val uid = UserConfigMMKV.user?.uid ?: return@execute
            params["uid"] = uid
            // Only non-null identifiers are sent; a device with neither mac nor imei sends the uid
            // alone.
            entity.mac?.let {
                params["mac"] = it
            }
            entity.imei?.let {
                params["imei"] = it
            }
            deleteRequest("/user/device/delMatch", params, false)
                .toParser(object : ResultBodyParser<Any>() {}).await()
            // Reached only if the awaited request did not throw, so the local list changes only
            // after the server delete. pos is the position captured when the delete button was
            // tapped.
            myDeviceAdapter.collection?.remove(entity)
            myDeviceAdapter.notifyItemRemoved(pos)
            if (myDeviceAdapter.collection.isNullOrEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            }
        }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })

    }


    private fun buildListPopupWindow(): ListPopupView {
        return ListPopupView(this).apply {
            // Places the popup below the add button, aligned to its right edge, with a transparent
            // background and its own width instead of the button's.
            setPopupGravityMode(
                BasePopupWindow.GravityMode.ALIGN_TO_ANCHOR_SIDE,
                BasePopupWindow.GravityMode.RELATIVE_TO_ANCHOR
            )
            setPopupGravity(Gravity.BOTTOM or Gravity.RIGHT)
            setBackgroundColor(Color.TRANSPARENT)
            setWidthAsAnchorView(false)
        }
    }


    companion object {
        /**
         * Draws one PlatformSupportDevice per row and passes taps back to the activity through the
         * two callback fields below.
         */
        class MyDeviceAdapter(context: Context) : ListAdapter<PlatformSupportDevice>(context, null) {

            override fun setViewLayout(type: Int) = R.layout.item_rv_my_device

            /**
             * Receives the row's adapter position; it is only called with a position of zero or
             * more.
             */
            var onContentClickBlock: ((Int) -> Unit)? = null
            /**
             * Receives the row's swipe menu so the handler can close it, plus the position or -1
             * for rows it treats as bound.
             */
            var onDelClickBlock: ((SwipeMenuLayout, pos: Int) -> Unit)? = null
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: PlatformSupportDevice) {

                ImageKit.with(context).load(entity.iconPath)
                    .into(holder.watchImg)
                holder.watchName.text = entity.name

                holder.watchImei.text = forString(R.string.device_no) + ": ${entity.imei}"

                holder.watchStatus.text = entity.onlineStr

                // Online values 1 and 0 mean the row is treated as bound: the battery is shown and
                // the icon is at full opacity. Any other value hides the battery and sets the icon
                // to half opacity. These lines run on every bind, so recycled rows are reset.
                holder.watchBattery.isVisible =
                    entity.online == 1 || entity.online == 0
                holder.watchBatteryValue.isVisible =
                    entity.online == 1 || entity.online == 0
                holder.watchImg.alpha =
                    if (entity.online == 1 || entity.online == 0) 1f else 0.5F
                holder.watchBattery.progress = entity.batteryPower

                holder.watchBatteryValue.text = "${entity.batteryPower}%"
                // The listener is attached again on each bind and works out its position only when
                // clicked, so it reflects later removals.
                holder.delDevice.setOnClickListener {
                    // Bound devices report -1 so that deleting asks for unbinding first
                    onDelClickBlock?.invoke(
                        holder.swipeMenuLayout,
                        if (entity.online == 1 || entity.online == 0) -1 else holder.absoluteAdapterPosition
                    )
                }
                holder.myDeviceItemLayout.setOnClickListener {
                    // The position is read at click time; it is -1 while the row is being removed,
                    // and that tap is ignored.
                    val pos = holder.absoluteAdapterPosition
                    if (pos >= 0) {
                        onContentClickBlock?.invoke(pos)
                    }
                }
                // Runs after the online-based lines, so non-watch rows always hide the battery and
                // replace the status with bound or unbound, based on state 1.
                if (entity.type != "watch") {
                    UIKit.gone(holder.watchBattery)
                    UIKit.gone(holder.watchBatteryValue)
                    holder.watchStatus.text =
                        if (entity.state == 1) forString(R.string.binded) else forString(R.string.unbind)
                }
            }


        }
    }
}
