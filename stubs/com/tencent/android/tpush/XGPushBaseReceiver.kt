// Stand-in for Tencent push (TPNS/XG) SDK's base receiver (com.tencent.android.tpush), written from
// this app's calls; the SDK is not served here. No push server exists, so the only thing delivered
// is a text message broadcast on this device with ACTION_TEXT_MESSAGE.
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class XGPushBaseReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Action of a local broadcast carrying a text message: extras "title", "content" and
         * "customContent" (strings).
         */
        const val ACTION_TEXT_MESSAGE = "com.tencent.android.tpush.TEXT_MESSAGE"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != ACTION_TEXT_MESSAGE) return
        onTextMessage(
            context,
            XGPushTextMessage(intent.getStringExtra("title"), intent.getStringExtra("content"), intent.getStringExtra("customContent"))
        )
    }

    /**
     * Nothing in this stub ever calls these result and notification hooks, though subclasses must
     * still implement them. The SDK's receiver calls each of them as its operations finish and
     * notifications arrive.
     */
    abstract fun onRegisterResult(context: Context?, errorCode: Int, registerResult: XGPushRegisterResult?)

    abstract fun onUnregisterResult(context: Context?, errorCode: Int)

    abstract fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?)

    abstract fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?)

    abstract fun onSetAccountResult(context: Context?, errorCode: Int, account: String?)

    abstract fun onDeleteAccountResult(context: Context?, errorCode: Int, account: String?)

    abstract fun onSetAttributeResult(context: Context?, errorCode: Int, attribute: String?)

    abstract fun onQueryTagsResult(context: Context?, errorCode: Int, tags: String?, operateName: String?)

    abstract fun onDeleteAttributeResult(context: Context?, errorCode: Int, attribute: String?)

    abstract fun onNotificationClickedResult(context: Context?, clickedResult: XGPushClickedResult?)

    abstract fun onNotificationShowedResult(context: Context?, showedResult: XGPushShowedResult?)

    abstract fun onTextMessage(context: Context?, textMessage: XGPushTextMessage?)
}
