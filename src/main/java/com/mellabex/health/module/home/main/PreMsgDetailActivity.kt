/*
 * Shows one warning message, selected by an id from the launching intent, with a list of emergency
 * phone numbers that open the dialer when tapped, and then marks that message read. bindEvent uses
 * msgSosAdapter, so initialize must have set it first. doExtra runs one lifecycle-bound coroutine
 * in sequence: it fetches up to 50 messages, picks the one whose pid matches, fills the header
 * views, loads the phone list and posts the read request. If no message matches, it shows a toast
 * and closes the screen.
 */
package com.mellabex.health.module.home.main

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.zenlenix.jkit.JsonKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.MessageDetailItem
import com.mellabex.health.entity.MsgSosInfo
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.home.msg.MsgDetailContentFragment.Companion.MsgSosAdapter
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

class PreMsgDetailActivity : CommonActivity() {

    private lateinit var msgSosAdapter: MsgSosAdapter

    /**
     * A missing "arg1" extra gives 0, and the lookup then matches only a message whose pid is 0.
     */
    private val pid by lazy {
        intent.getLongExtra("arg1", 0)
    }

    override fun initialize() {
        setAppBarTitle(R.string.pre_warn_notify_message)
        msgSosAdapter = MsgSosAdapter(this)
        findViewById<RecyclerView>(R.id.sosRecyclerView).adapter = msgSosAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        msgSosAdapter.setOnItemClickBlock { _, position, _ ->
            val phone = msgSosAdapter.getItem(position).phone
            // Entries without a phone are ignored, so tapping them does nothing.
            if (phone != null) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            }
        }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            val pageInfo = getRequest("/sys/message/user/list/message", HashMap<String, Any?>().apply {
                put("msgGroup", 3)
                put("uid", UserConfigMMKV.user?.uid)
                put("pageSize", 50)
                // The request sends pid + 1 (pid 41 sends 42), but the exact pid match below still
                // decides which entry is shown.
                put("fieldIndex", pid + 1)
            }, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyArrayParser<MessageDetailItem>() {}).await()
            // Only the returned page of at most 50 entries is searched.
            val item = pageInfo.firstOrNull {
                it.pid == pid
            }
            if (item == null) {
                showCenterToast(R.string.unfind_content)
                finish()
                // Returning here skips loading phones and marking the message read.
                return@execute
            }
            findViewById<ShapeableImageView>(R.id.msgIcon).apply {
                ImageKit.with(this@PreMsgDetailActivity).load(item.icon).centerCrop().avatar().into(this)
            }
            findViewById<TextView>(R.id.msgTitle).text = item.title
            findViewById<TextView>(R.id.msgTime).text = item.createTime
            findViewById<TextView>(R.id.msgContent).text = item.content
            // The phone list is requested only after the message is found, and it reads from cache
            // if the network request fails.
            val sosPhoneList = getRequest("/sys/message/warnPhoneList",
                hashMapOf("uid" to UserConfigMMKV.user?.uid), false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyArrayParser<MsgSosInfo>() {}).await()
            msgSosAdapter.setData(sosPhoneList)
            // Mark the message as read
            item.duid?.let {
                // A null duid skips the read request; otherwise it is serialized to JSON and
                // posted as the array body.
                RxHttp.postJsonArray("/sys/message/app/read/batch")
                    .addAll(JsonKit.parseToJson(it))
                    .addHeader("decrypt", "0")
                    .setDecoderEnabled(false).toParser(object : ResultBodyParser<Any>() {}).await()
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * This layout must contain every view id that the other methods look up.
     */
    override fun setViewLayout(): Int = R.layout.activity_pre_msg_detail

}
