// Stand-in for Tencent push (TPNS/XG) SDK's manager (com.tencent.android.tpush), written from this
// app's calls; the SDK is not served here. Nothing leaves the machine: registration makes a local
// device token and the bound accounts are kept in memory.
package com.tencent.android.tpush

import android.content.Context
import java.util.UUID

object XGPushManager {

    class AccountInfo(val accountType: Int, val accountName: String)

    enum class AccountType(val value: Int) {
        UNKNOWN(0)
    }

    private var token: String? = null

    private val accounts = LinkedHashMap<Int, AccountInfo>()

    /**
     * The token is made once per process and handed to the callback as the SDK's data.
     */
    @JvmStatic
    fun registerPush(context: Context, callback: XGIOperateCallback?) {
        val deviceToken = synchronized(this) {
            token ?: UUID.randomUUID().toString().replace("-", "").also { token = it }
        }
        callback?.onSuccess(deviceToken, 0)
    }

    /**
     * Accounts are keyed by type: a new account of a type replaces the one held for it.
     */
    @JvmStatic
    fun upsertAccounts(context: Context, accountInfoList: List<AccountInfo>, callback: XGIOperateCallback?) {
        synchronized(this) {
            accountInfoList.forEach { accounts[it.accountType] = it }
        }
        callback?.onSuccess(accountInfoList, 0)
    }

    @JvmStatic
    fun clearAccounts(context: Context) {
        synchronized(this) { accounts.clear() }
    }
}
