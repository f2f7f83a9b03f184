/*
 * Reduces activity resumes and memory trims to a single foreground/background signal for
 * registered listeners. The first resume while the flag is false sets the flag and calls
 * onForeground on each delegate, and later resumes do nothing. A UI-hidden trim clears the flag
 * and calls onBackground. The instance has to be registered with the application as both activity
 * lifecycle callbacks and component callbacks, or one of the two signals never arrives.
 */
package com.jalranex.droidtranslator.presentation

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle

class ForegroundTracker : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private var foreground = false
    private val delegates: MutableList<AppStateListener> = ArrayList()

    fun addDelegate(lifeCycleDelegate: AppStateListener) {
        delegates.add(lifeCycleDelegate)
    }

    fun removeDelegate(lifeCycleDelegate: AppStateListener) {
        delegates.remove(lifeCycleDelegate)
    }

    override fun onActivityResumed(activity: Activity) {
        if (!foreground) {
            foreground = true

            for (delegate in delegates) {
                delegate.onForeground()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onLowMemory() {}

    override fun onTrimMemory(i: Int) {
        // Only UI_HIDDEN counts, and this path skips the flag check, so each such call notifies
        // again.
        if (i == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            foreground = false

            for (delegate in delegates) {
                delegate.onBackground()
            }
        }
    }

    override fun onConfigurationChanged(configuration: Configuration) {}
}
