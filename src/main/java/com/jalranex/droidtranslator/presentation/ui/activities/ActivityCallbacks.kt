/*
 * Declares the callbacks an implementing activity provides for error, warning and info messages,
 * loading state and playback events.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

interface ActivityCallbacks {

    fun showError(errorMsg: String)

    fun showWarning(warningMsg: String)

    fun showInfo(infoMsg: String)

    fun hideLoading()

    fun showLoading()

    fun onPlaybackStarted()

    fun onPlaybackPaused()

    fun onPlaybackEnded()

    fun onPlaybackError()
}
