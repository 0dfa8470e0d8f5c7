/*
 * Shows the message that the host MsgDetailActivity holds as selectMsgItem: an app bar title
 * chosen by group, plus icon, title, formatted time and body, and a tap on the body opens its link
 * in ShowWebActivity. Warning messages (group 3) also load an emergency phone list from the server
 * into a RecyclerView, and tapping an entry opens the dialer. initialize must run before bindEvent
 * and doExtra, since it creates the lateinit adapter they both use.
 */
package com.mellabex.health.module.home.msg

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.MsgSosInfo
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class MsgDetailContentFragment : CommonFragment(){
    /**
     * Lazy cast, so hosting this fragment in any other activity throws ClassCastException on first
     * use.
     */
    private val aty by lazy { supportActivity as MsgDetailActivity }

    companion object {
        class MsgSosAdapter(context: Context) : ListAdapter<MsgSosInfo>(context, null) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_msg_sos_num

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: MsgSosInfo) {
                holder.containerView!!.findViewById<TextView>(R.id.msgSosTitle).text = entity.remarks ?: ""
                holder.containerView!!.findViewById<TextView>(R.id.msgSosNum).text = entity.phone ?: ""
                // The number "120" and the app's own service phone get the theme's primary tint;
                // every other number falls through to the fixed color below.
                if (entity.phone == "120" || entity.phone == forString(R.string.service_phone)) {
                    holder.containerView!!.findViewById<FrameLayout>(R.id.msgSosLayout).backgroundTintList = ColorStateList.valueOf(ResKit.forAttrColor(context, R.attr.colorPrimary))
                } else {
                    val colorBg = Color.parseColor("#FFE68655")
                    holder.containerView!!.findViewById<FrameLayout>(R.id.msgSosLayout).backgroundTintList = ColorStateList.valueOf(colorBg)
                }
            }
        }
    }

    /**
     * Created in initialize; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var msgSosAdapter: MsgSosAdapter

    override fun setViewLayout(): Int = R.layout.fragment_msg_detail_content


    override fun initialize() {
        // The title comes from the activity's msgGroup, while doExtra checks selectMsgItem's
        // msgGroup; values outside 1 to 5 leave the title unset.
        when (aty.msgGroup) {
            1 -> setAppBarTitle(R.string.system_message)
            2 -> setAppBarTitle(R.string.app_health_tip)
            3 -> setAppBarTitle(R.string.pre_warn_notify_message)
            4 -> setAppBarTitle(R.string.health_consult)
            5 -> setAppBarTitle(R.string.online_service)
        }
        msgSosAdapter = MsgSosAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.sosRecyclerView).adapter = msgSosAdapter

        // With no selected item, the header views keep their layout defaults.
        aty.selectMsgItem?.let {
            ImageKit.with(this)
                    .load(it.icon)
                    .centerCrop()
                    .avatar()
                    .into(requireView().findViewById<ImageView>(R.id.msgIcon))
            requireView().findViewById<TextView>(R.id.msgTitle).text = it.title
            // A null createTimeMillis yields null text, which leaves the time view empty.
            requireView().findViewById<TextView>(R.id.msgTime).text = it.createTimeMillis?.let { time -> TimeKit.toPatternString(time, forString(R.string.yyyy_mm_dd_hh_mmm)) }
            requireView().findViewById<TextView>(R.id.msgContent).text = it.content
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        requireView().findViewById<View>(R.id.msgDetailLayout).setOnClickListener {
            val url = aty.selectMsgItem?.link
            // A null or empty link makes the tap do nothing.
            if (!url.isNullOrEmpty()) {
                ShowWebActivity.loadUrl(supportActivity, url)
            }
        }
        // Entries with no phone are ignored; ACTION_DIAL only prefills the dialer, so no call
        // permission is needed.
        msgSosAdapter.setOnItemClickBlock { _, position, _ ->
            msgSosAdapter.getItem(position).phone?.let { num ->
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
            }
        }
    }

    override fun doExtra() {
        // The emergency number list is only shown for warning messages (group 3)
        requireView().findViewById<View>(R.id.sosRecyclerView).visibility = if (aty.selectMsgItem?.msgGroup == 3) View.VISIBLE else View.GONE
        // Other groups hide the list and skip the request entirely.
        if (aty.selectMsgItem?.msgGroup != 3) return
        rxLifeScope.execute({
            // The current user's uid is sent as a query parameter; the cache mode tries the
            // network first and reads the cache only if that fails.
            val res = getRequest(
                    "/sys/message/warnPhoneList",
                    hashMapOf("uid" to UserConfigMMKV.user?.uid),
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyArrayParser<MsgSosInfo>() {})
                    .await()
            // Replaces the adapter's contents with the parsed list; the blocks passed after the
            // request show and dismiss a loading dialog around it.
            msgSosAdapter.setData(res)
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }
}
