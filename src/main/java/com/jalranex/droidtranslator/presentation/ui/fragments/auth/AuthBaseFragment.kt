package com.jalranex.droidtranslator.presentation.ui.fragments.auth

import android.support.v4.app.Fragment

import com.jalranex.droidtranslator.presentation.ui.activities.AuthorizationNavigator

open class AuthBaseFragment : Fragment() {

    fun getNavigator(): AuthorizationNavigator? {
        return activity as? AuthorizationNavigator?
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
