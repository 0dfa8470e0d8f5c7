/*
 * Shows one app-wide floating voice panel through FloatingX. show installs the panel on first use,
 * then displays it on the given activity unless it is already visible. hide and the panel's close
 * button only hide it and never uninstall it. The status button flips the shared isPlaying flag,
 * swaps its top icon between pause and play, and either cancels or replaces speakerJob.
 */
package com.mellabex.health.module.floatView

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenlenix.jkit.setCompoundDrawable
import com.petterp.floatingx.FloatingX
import com.petterp.floatingx.listener.IFxViewLifecycle
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.tools.safeCancel
import com.rxlife.coroutine.RxLifeScope
import kotlinx.coroutines.Job

object VoiceFloating {

    /**
     * Starts false, so the first tap sets it to true and shows the pause icon; hiding the panel
     * does not reset it.
     */
    var isPlaying = false
    private var speakerJob: Job? = null

    fun show(activity: Activity) {
        // Installation happens only once, so later calls reuse the same panel, listeners and
        // state.
        if (!FloatingX.isInstalled()) {
            initFloatView()
        }
        if (!FloatingX.control().isShow()) {
            FloatingX.control().show(activity)
        }
    }

    fun hide() {
        FloatingX.control().hide()
    }

    private fun initFloatView() {
        val textPlayFx = View.inflate(CommonApp.obtain(), R.layout.float_app_voice_broadcast, null)

        FloatingX.install {
            setContext(CommonApp.obtain())
            setLayoutView(textPlayFx)
            setViewLifecycle(object : IFxViewLifecycle {
                override fun initView(view: View) {
                    view.findViewById<ImageView>(R.id.scaleCloseImg).setOnClickListener {
                        FloatingX.control().hide()
                    }

                    view.findViewById<TextView>(R.id.statusOrPlay).apply {
                        setOnClickListener {
                            isPlaying = !isPlaying
                            val drawable = if (isPlaying) {
                                R.drawable.ic_voice_pause
                            } else {
                                R.drawable.ic_voice_play
                            }
                            setCompoundDrawable(top = drawable)
                            if (isPlaying) {
                                speakerJob.safeCancel()
                                // Clearing the reference after cancelling keeps speakerJob
                                // non-null only while a launched job is held.
                                speakerJob = null
                            } else {
                                speakerJob = RxLifeScope().launch {
                                }
                            }
                        }
                    }

                    view.findViewById<TextView>(R.id.replay).apply {
                        setOnClickListener {
                        }
                    }
                }
            })
            enableFx()
        }
    }

}
