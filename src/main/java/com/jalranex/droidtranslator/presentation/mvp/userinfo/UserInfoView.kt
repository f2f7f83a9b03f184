/*
 * Screen side of UserInfoPresenter, receiving the user and then its members.
 */
package com.jalranex.droidtranslator.presentation.mvp.userinfo

import com.jalranex.droidtranslator.model.User

interface UserInfoView {
    fun showMembers(members: List<User>)
    fun showUser(user: User)
}
