/*
 * Hosts a screen with the shared fragment-container layout and adds no initialization of its own.
 */
package com.mellabex.health.module

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity

class MainActivity : CommonActivity() {
    override fun setViewLayout() = R.layout.activity_fragment_container

}
