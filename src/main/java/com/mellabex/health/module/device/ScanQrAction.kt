/*
 * Opens the QR scanning activity through the fragment's changeWatchLauncher, so the scan result
 * goes to whatever callback that launcher was registered with.
 */
package com.mellabex.health.module.device

import android.content.Intent
import com.mellabex.health.module.scan.ScanQRCodeActivity

/**家庭与用户-扫描二维码监听
 */
class ScanQrAction(private val fragment: UserWatchInfoFragment) : () -> Unit {

    override fun invoke() {
        fragment.changeWatchLauncher.launch(
            Intent(
                fragment.supportActivity,
                ScanQRCodeActivity::class.java
            )
        )
    }
}
