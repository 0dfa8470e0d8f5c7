/*
 * Tracks the app's live activities through the Application's lifecycle callbacks so the front one
 * can be found, all of them finished and the app relaunched. init must run once with the
 * Application before the list can fill. Created activities are appended, resumed ones are moved to
 * the end and destroyed ones dropped, so the last element is the one most recently created or
 * resumed. The single shared instance comes from obtain.
 */
package com.zenlenix.jkit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Keeps the app's live activities, the one resumed last at the end, so the top one can be found
 * and all of them closed.
 */
class AppKit private constructor() : Application.ActivityLifecycleCallbacks {

    private val activities = mutableListOf<Activity>()

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    /** The live activity that was created or resumed last. */
    fun topActivity(): Activity? = activities.lastOrNull()

    /** Finishes every activity. */
    fun quit() {
        // Walks a copy, newest first, so removals made by onActivityDestroyed never touch the list
        // being iterated.
        activities.toList().asReversed().forEach { it.finish() }
    }

    /** Starts the launcher activity again in a fresh task. */
    fun restartApp(context: Context) {
        // Does nothing when the package has no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // CLEAR_TASK empties the existing task before the launcher starts, and it only takes
        // effect together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // An activity brought back to the front becomes the top one again.
        if (activities.remove(activity)) activities.add(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        private val instance = AppKit()

        fun obtain(): AppKit = instance
    }
}
