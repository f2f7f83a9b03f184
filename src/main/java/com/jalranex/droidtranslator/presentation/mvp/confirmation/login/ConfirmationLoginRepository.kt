package com.jalranex.droidtranslator.presentation.mvp.confirmation.login

import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import com.jalranex.droidtranslator.retrofit_helper.models.UserId
import com.jalranex.droidtranslator.util.LoginHelper
import io.reactivex.Observable

/**
 * Both logins share compose(getTransformer()), so callers get streams that already
 * carry the base class's scheduling.
 */
class ConfirmationLoginRepository : BasePresenter() {

    fun loginByPhone(code: String, phone: String): Observable<UserId> =
        LoginHelper.getInstance().loginByPhone(code, phone).compose(getTransformer())

    fun loginByEmail(code: String, email: String): Observable<UserId> =
        LoginHelper.getInstance().loginByEmail(code, email).compose(getTransformer())
}
