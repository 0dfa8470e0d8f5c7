// Stand-in for Tencent push (TPNS/XG) SDK's result and message types (com.tencent.android.tpush),
// written from this app's calls; the SDK is not served here. The app only prints them.
package com.tencent.android.tpush

data class XGPushTextMessage(val title: String?, val content: String?, val customContent: String?)

data class XGPushRegisterResult(val token: String?)

data class XGPushClickedResult(val msgId: Long, val title: String?, val content: String?, val customContent: String?)

data class XGPushShowedResult(val msgId: Long, val title: String?, val content: String?, val customContent: String?)
