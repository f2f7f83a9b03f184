/*
 * Base for auth fragments that reach the hosting activity through ActivityCallbacks. Each helper
 * calls exactly one callback method and does nothing when the activity is absent or does not
 * implement the interface.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.auth

import android.support.v4.app.Fragment

import com.jalranex.droidtranslator.presentation.ui.activities.ActivityCallbacks

open class AuthBaseFragment : Fragment() {

    fun getNavigator(): ActivityCallbacks? {
        return activity as? ActivityCallbacks?
    }

    open fun hideProgress() {
        getNavigator()?.onPlaybackStarted()
    }

    open fun hideProgress2() {
        getNavigator()?.showLoading()
    }

    fun navigateToNext() {
        getNavigator()?.onPlaybackError()
    }

    fun navigateToWelcome() {
        getNavigator()?.onPlaybackPaused()
    }

    fun navigateToLogin() {
        getNavigator()?.onPlaybackEnded()
    }
}
