/*
 * Reduces a user list to its first element and fails when the list is empty.
 */
package com.jalranex.droidtranslator.presentation.mvp.addcontact

import android.content.res.Resources
import com.jalranex.droidtranslator.model.User
import io.reactivex.functions.Function

object FirstUser : Function<List<User>, User> {
    override fun apply(param: List<User>): User = selectFirst(param)

    private fun selectFirst(users: List<User>): User =
            if (users.isEmpty())
                /**
                 * Thrown inside map, this becomes the stream's error signal.
                 */
                throw Resources.NotFoundException()
            else
                users.first()
}
