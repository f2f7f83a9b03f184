package com.jalranex.droidtranslator.presentation.mvp.addcontact

import com.jalranex.droidtranslator.data.account.UsersRepository
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import io.reactivex.l

class AddContactModel: BasePresenter() {
    /**
     * Emits only the first match; FirstUser turns an empty result into an error.
     */
    fun findUser(filter: String): l<User> {
        return UsersRepository.searchUsers(filter)
                .c(FirstUser)
                .b(io.reactivex.g.a_2.b())
                .a(io.reactivex.a.b.a_2.a())
    }
}
