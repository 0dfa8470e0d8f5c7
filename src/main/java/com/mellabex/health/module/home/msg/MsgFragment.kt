/*
 * Shows the user's message groups as a list and loads them from the server, opening a detail
 * screen, a doctor page or an online-service page when a row is tapped. initialize assigns the
 * adapter and hides the doctor and service entries in the preview version. bindEvent wires the
 * buttons and rows, and doExtra fetches the list. isLoaded lets onSupportVisible reload only after
 * the first load has finished. Clearing all messages and returning from the detail screen both
 * reload the list through doExtra.
 */
package com.mellabex.health.module.home.msg

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.VipOpenTipDialogFragment
import com.mellabex.health.entity.MessageItem
import com.mellabex.health.entity.VipInfoEntity
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.home.mine.ChooseBindingMgrTypeDialog
import com.mellabex.health.module.home.mine.ScanDoctorQRCodeActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showIconToast
import com.mellabex.health.tools.showSuccessToast
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class MsgFragment : CommonFragment() {
    companion object {
        /**
         * Fills one row per MessageItem with an avatar, the group name, the formatted time, a
         * one-line preview of the latest content and an unread badge.
         */
        class MsgListAdapter(context: Context) : ListAdapter<MessageItem>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_message
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: MessageItem) {
                ImageKit.with(context).load(entity.icon).avatar()
                    .into((holder.containerView.findViewById<ImageView>(R.id.msgAvatar)))

                holder.containerView.findViewById<TextView>(R.id.msgTitle)
                    .setText(entity.msgGroupName)

                // When msgTimeMillis is null, the let yields null, so no time is formatted for
                // that row.
                holder.containerView.findViewById<TextView>(R.id.msgTime)
                    .setText(entity.msgTimeMillis?.let {
                        TimeKit.toPatternString(it, forString(R.string.yyyy_mm_dd_hh_mm_ss))
                    })

                // Content starting with "http" shows the picture label instead of the link, and
                // this check is case-sensitive. Other content loses its line breaks and tabs, so
                // "Hi\nthere" shows as "Hithere".
                val contentText = if (entity.latestContent?.startsWith("http") == true) {
                    forString(R.string.text_picture)
                } else {
                    entity.latestContent?.replace("\n", "")?.replace("\t", "")
                        ?.replace("\r", "")
                }
                holder.containerView.findViewById<TextView>(R.id.msgContent)
                    .setText(contentText)

                // The badge is hidden for a count of zero or less, but its text is still set
                // either way.
                holder.containerView.findViewById<View>(R.id.msgCount).visibility =
                    if (entity.unreadCount > 0) View.VISIBLE else View.GONE
                holder.containerView.findViewById<TextView>(R.id.msgCount)
                    .setText(entity.unreadCount.toString())
            }
        }
    }

    private lateinit var msgListAdapter: MsgListAdapter

    /**
     * Becomes true only after doExtra's first request succeeds, and onSupportVisible checks it
     * before reloading.
     */
    private var isLoaded = false

    /**
     * Registered as a field initializer, so the launcher exists before the fragment starts. Any
     * result, whatever its code, reloads the list so changes made on the detail screen appear.
     */
    private val msgDetailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        doExtra()
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_msg
    }

    override fun initialize() {
        // bindEvent and doExtra both use msgListAdapter, and the lateinit field throws if either
        // runs before this assignment.
        msgListAdapter = MsgListAdapter(supportActivity as Context)
        requireView()
            .findViewById<RecyclerView>(R.id.msgListRecyclerView)
            .adapter = msgListAdapter
        requireView()
            .findViewById<RecyclerView>(R.id.msgListRecyclerView)
            .addPaddingItemDecoration()

        // The same preview flag is checked in doExtra, which also drops groups 4 and 5 from the
        // list.
        if (!SplashScreenActivity.isPreviewingVersion) {
            requireView().findViewById<View>(R.id.myDoctor).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.myDoctor).visibility = View.GONE
        }

        if (!SplashScreenActivity.isPreviewingVersion) {
            requireView().findViewById<View>(R.id.humanService).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.humanService).visibility = View.GONE
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.clearMsg).setOnClickListener {
            // After the user confirms, this deletes every message for the current uid over the
            // network only (no cache), then shows a toast and reloads the list. The last two
            // blocks show and dismiss a progress dialog.
            newAlertDialog(R.string.confirm_delete_all_msg, {
                rxLifeScope.execute({
                    // If no user is stored, the uid is null and the map carries a null value.
                    getRequest(
                        "/sys/message/app/del/user/msg",
                        hashMapOf("uid" to UserConfigMMKV.user?.uid),
                        false,
                        false,
                        CacheMode.ONLY_NETWORK
                    )
                        .toParser(object : ResultBodyParser<Any>() {})
                        .await()

                    showSuccessToast(R.string.delete_msg_success)

                    doExtra()
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            })
        }

        requireView().findViewById<View>(R.id.myDoctor).setOnClickListener {
            rxLifeScope.launch {
                // tryAwait yields null when the request fails, so a failure is handled the same
                // way as a non-member.
                val vipInfo = getRequest("/user/info/get/vip/info/${UserConfigMMKV.user?.uid}", hashMapOf())
                    .toParser(object : ResultBodyDataParser<VipInfoEntity>() {})
                    .tryAwait()

                // A memberState of 1 is the only value treated as an active membership. Anything
                // else shows the VIP tip, whose confirm button opens the VIP center.
                if (vipInfo == null || vipInfo.memberState != 1) {
                    val tipDialog = VipOpenTipDialogFragment()
                    tipDialog.setStyle(
                        DialogFragment.STYLE_NO_FRAME,
                        R.style.DialogFragmentTheme
                    )
                    tipDialog.onConfirm = {
                        ShowRechargeActivity.showVipCenter(supportActivity as Context)
                    }
                    tipDialog.show(parentFragmentManager, null)

                    return@launch
                }

                // A member with no doctor uid chooses between scanning a doctor's QR code and
                // binding a default doctor.
                if (vipInfo.doctorUid.isNullOrEmpty()) {
                    val bindingDialog = ChooseBindingMgrTypeDialog()
                    bindingDialog.setStyle(
                        DialogFragment.STYLE_NO_FRAME,
                        R.style.DialogFragmentTheme
                    )
                    bindingDialog.scanBlock = {
                        startActivity(
                            Intent(
                                supportActivity,
                                ScanDoctorQRCodeActivity::class.java
                            )
                        )
                    }
                    bindingDialog.defMgrBlock = {
                        bindDefaultDoctor()
                    }
                    bindingDialog.show(parentFragmentManager, null)

                    return@launch
                }

                // Reached only by members who have a doctor uid.
                ShowWebActivity.showHealthSteward(
                    supportActivity as Context,
                    vipInfo.doctorUid,
                    vipInfo.doctorImId
                )
            }
        }

        requireView().findViewById<View>(R.id.humanService).setOnClickListener {
            ShowWebActivity.showOnlineService(supportActivity as Context)
        }

        // Rows for groups 4 and 5 trigger the buttons' click handlers, so they go through the same
        // VIP check or online-service page. For example, a group-3 row opens MsgDetailActivity
        // with 3 as "arg1".
        msgListAdapter.setOnItemClickBlock { _, position, _ ->
            val msgGroup = msgListAdapter.getItem(position).msgGroup
            if (msgGroup == 4) {
                requireView().findViewById<TextView>(R.id.myDoctor).performClick()
            } else if (msgGroup == 5) {
                requireView().findViewById<TextView>(R.id.humanService).performClick()
            } else {
                val intent = Intent(supportActivity, MsgDetailActivity::class.java)
                intent.putExtra("arg1", msgGroup)
                msgDetailLauncher.launch(intent)
            }
        }
    }

    override fun doExtra() {
        // The request reads the cache only if the network fails. Items with null or empty
        // latestContent are dropped. In preview, groups 1, 4, 5 and 7 become 1 and 7.
        rxLifeScope.launch {
            val msgDataList = getRequest(
                "/sys/message/msgList",
                hashMapOf("uid" to UserConfigMMKV.user?.uid),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(object : ResultBodyArrayParser<MessageItem>() {})
                .await()
                .filter {
                    // Groups 4 and 5 are left out of the list in the preview version
                    it.latestContent.isNullOrEmpty().not()
                            && (if (SplashScreenActivity.isPreviewingVersion) it.msgGroup !in 4..5 else true)
                }
            msgListAdapter.setData(msgDataList.toMutableList())

            // The list and noMsgTip are never visible at the same time, because both depend on the
            // same itemCount.
            requireView()
                .findViewById<RecyclerView>(R.id.msgListRecyclerView)
                .visibility = if (msgListAdapter.itemCount > 0) View.VISIBLE else View.GONE

            requireView()
                .findViewById<View>(R.id.noMsgTip)
                .visibility = if (msgListAdapter.itemCount <= 0) View.VISIBLE else View.GONE

            // An exception from await skips this line, so isLoaded stays false until a load
            // succeeds.
            isLoaded = true
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()

        // No reload happens until the first load finishes. After that, each time the fragment
        // becomes visible, it reloads the list and asks the host HomeActivity to refresh its
        // message notice; the cast requires that host.
        if (isLoaded.not()) {
            return
        }

        doExtra()

        (supportActivity as HomeActivity).refreshMsgNotify()
    }

    private fun bindDefaultDoctor() {
        rxLifeScope.execute({
            // Without a stored user, the block returns before any request is sent.
            val uid = UserConfigMMKV.user?.uid ?: return@execute
            val bindResult = getRequest(
                "/doctor/bind",
                hashMapOf("uid" to uid),
                false,
                false,
                CacheMode.ONLY_NETWORK
            ).toParser(object : ResultBodyDataParser<Boolean>() {})
                .await()

            // bindResult is the Boolean data from the server: true shows the success icon toast
            // and false shows the error toast.
            if (bindResult) {
                showIconToast(R.string.bind_doctor_success, R.drawable.ic_done)
            } else {
                showErrorToast(R.string.bind_doctor_failed)
            }

            // Ends the block with Unit, so the block's value does not depend on what the toast
            // calls return.
            Unit
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }
}
