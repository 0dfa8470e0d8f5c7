/*
 * Hosts one of two device screens for a serial number, chosen by an action code in the launching
 * intent. showBind sends code 2, which opens the bind screen, and showInfo sends code 1, which
 * opens the info screen. initialize reads the extras lazily and passes the serial and user id on
 * to the chosen fragment.
 */
package com.mellabex.health.module.data.bloodPressure.bioDevice

import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV

class Bio4GDeviceActivity : CommonActivity() {
    companion object {
        fun showBind(context: Context, sn: String = "", userId: String? = null) {
            val intent = Intent(context, Bio4GDeviceActivity::class.java)
            intent.putExtra("arg1", sn)
            intent.putExtra("arg2", 2)
            intent.putExtra("arg3", userId)
            context.startActivity(intent)
        }

        /**
         * Only code 2 is handled specially, so code 1, or the default 0 when the extra is missing,
         * opens the info screen.
         */
        fun showInfo(context: Context, sn: String? = "", userId: String? = null) {
            val intent = Intent(context, Bio4GDeviceActivity::class.java)
            intent.putExtra("arg1", sn)
            intent.putExtra("arg2", 1)
            intent.putExtra("arg3", userId)
            context.startActivity(intent)
        }
    }

    private val sn by lazy { intent.getStringExtra("arg1") ?: "" }
    private val action by lazy { intent.getIntExtra("arg2", 0) }
    /**
     * A missing user id falls back to selectedFamilyId, read on first access.
     */
    private val userId by lazy { intent.getStringExtra("arg3") ?: UserConfigMMKV.selectedFamilyId }

    override fun initialize() {
        // action 2 binds a new device, anything else shows the device info
        val fragment: CommonFragment = when (action) {
            2 -> {
                Bio4GDeviceBindFragment()
            }

            else -> {
                Bio4GDeviceInfoFragment()
            }
        }
        // The keys change here: the activity's "arg3" user id becomes the fragment's "arg2".
        fragment.arguments = bundleOf("arg1" to sn, "arg2" to userId)
        loadRootFragment(R.id.fragmentContainer, fragment)
    }

    override fun setViewLayout(): Int = R.layout.activity_fragment_container
}
