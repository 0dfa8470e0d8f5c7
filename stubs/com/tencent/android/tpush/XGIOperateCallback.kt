// Stand-in for Tencent push (TPNS/XG) SDK's operation callback (com.tencent.android.tpush), written
// from this app's calls; the SDK is not served here.
package com.tencent.android.tpush

interface XGIOperateCallback {
    fun onSuccess(data: Any?, flag: Int)

    fun onFail(data: Any?, errCode: Int, msg: String?)
}
