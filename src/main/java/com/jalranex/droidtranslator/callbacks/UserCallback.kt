/*
 * Single-method callback through which a User is handed to the implementer.
 */
package com.jalranex.droidtranslator.callbacks

import com.jalranex.droidtranslator.model.User

interface UserCallback {
    fun onUser(user: User)
}
