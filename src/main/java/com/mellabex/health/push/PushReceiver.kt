/*
 * Receives TPush SDK callbacks for registration, tags, accounts, attributes, notifications and
 * pass-through text messages. The nine operation-result callbacks only log their own names. The
 * two notification callbacks also log the result object. onTextMessage is the only one that checks
 * its arguments or reads stored configuration. No callback here posts a notification or opens a
 * screen.
 */
package com.mellabex.health.push

import android.content.Context
import com.zenlenix.jkit.LogKit
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

class PushReceiver : XGPushBaseReceiver() {

    /**
     * errorCode is not inspected, so a failed registration logs the same line as a successful one.
     */
    override fun onRegisterResult(context: Context?, errorCode: Int, registerResult: XGPushRegisterResult?) {
        LogKit.d(this.javaClass.simpleName, "onRegisterResult")
    }

    override fun onUnregisterResult(context: Context?, errorCode: Int) {
        LogKit.d(this.javaClass.simpleName, "onUnregisterResult")
    }

    override fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?) {
        LogKit.d(this.javaClass.simpleName, "onSetTagResult")
    }

    override fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?) {
        LogKit.d(this.javaClass.simpleName, "onDeleteTagResult")
    }

    /**
     * Account results ignore errorCode too, so the outcome of a bind is visible only through
     * PushManager's own callback log.
     */
    override fun onSetAccountResult(context: Context?, errorCode: Int, account: String?) {
        LogKit.d(this.javaClass.simpleName, "onSetAccountResult")
    }

    override fun onDeleteAccountResult(context: Context?, errorCode: Int, account: String?) {
        LogKit.d(this.javaClass.simpleName, "onDeleteAccountResult")
    }

    override fun onSetAttributeResult(context: Context?, errorCode: Int, attribute: String?) {
        LogKit.d(this.javaClass.simpleName, "onSetAttributeResult")
    }

    override fun onQueryTagsResult(context: Context?, errorCode: Int, tags: String?, operateName: String?) {
        LogKit.d(this.javaClass.simpleName, "onQueryTagsResult")
    }

    override fun onDeleteAttributeResult(context: Context?, errorCode: Int, attribute: String?) {
        LogKit.d(this.javaClass.simpleName, "onDeleteAttributeResult")
    }

    /**
     * The clicked result is logged through its toString and nothing else is done with it.
     */
    override fun onNotificationClickedResult(context: Context?, clickedResult: XGPushClickedResult?) {
        LogKit.d(this.javaClass.simpleName, "onNotificationClickedResult: ${clickedResult}")
    }

    override fun onNotificationShowedResult(context: Context?, showedResult: XGPushShowedResult?) {
        LogKit.d(this.javaClass.simpleName, "onNotificationShowedResult: ${showedResult}")
    }

    override fun onTextMessage(context: Context?, textMessage: XGPushTextMessage?) {
        // Both arguments are nullable from the SDK; this return lets the rest use them as
        // non-null.
        if (context == null || textMessage == null) return
        LogKit.d(this.javaClass.simpleName, "${textMessage.toString()}")
        // When the notification toggle is off, the message is still logged above, but handling
        // stops here.
        if (AppConfigMMKV.notificationToggle == false) return
        UserConfigMMKV.getUser()
    }


}
