/*
 * Hosts MsgDetailListFragment and holds the message it selects. readMessage posts that message's
 * duid, as a JSON array, to the batch-read endpoint.
 */
package com.mellabex.health.module.home.msg

import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.JsonKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.MessageDetailItem
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import kotlinx.coroutines.Job

/**
 * Description: 消息详情页面
 */
class MsgDetailActivity : CommonActivity() {

    /**
     * Falls back to 1 when "arg1" is absent.
     */
    val msgGroup by lazy { intent.getIntExtra("arg1", 1) }

    override fun setViewLayout(): Int {
        return R.layout.activity_fragment_container
    }

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, MsgDetailListFragment())
    }

    /**
     * Must be set before readMessage; if the item or its duid is null, no request is sent.
     */
    var selectMsgItem: MessageDetailItem? = null

    /**
     * Runs in rxLifeScope, so the request follows the activity's lifecycle, and the raw body is
     * handed to ReadMessageParser.
     */
    fun readMessage(): Job = rxLifeScope.launch {
        selectMsgItem?.duid?.let {
            RxHttp.postJsonArray("/sys/message/app/read/batch")
                .addAll(JsonKit.parseToJson(it))
                .addHeader("decrypt", "0") //不解密
                .setDecoderEnabled(false) //禁止自动请求结果解析
                .toParser<Any>(ReadMessageParser())
                .await()
        }
    }
}
