/*
 * ForegroundTracker calls these when the app gains or loses foreground.
 */
package com.jalranex.droidtranslator.presentation

interface AppStateListener {
    fun onForeground()
    fun onBackground()
}
