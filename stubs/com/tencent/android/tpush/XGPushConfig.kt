// Stand-in for Tencent push (TPNS/XG) SDK's configuration (com.tencent.android.tpush), written from
// this app's calls; the SDK is not served here. Settings are only kept in memory.
package com.tencent.android.tpush

import android.content.Context

object XGPushConfig {

    @Volatile
    private var otherPushEnabled = false

    /**
     * Vendor channels (phone makers' push services) do not exist here; the choice is only kept.
     */
    @JvmStatic
    fun enableOtherPush(context: Context, enable: Boolean) {
        otherPushEnabled = enable
    }
}
