/*
 * Gives global access to the app Context, fetched from DROTRApp on every read.
 */
package com.jalranex.droidtranslator

import android.content.Context

@Suppress("unused")
object AppContextProvider {

    val appContext: Context
        get() = DROTRApp.getAppContext()
}
