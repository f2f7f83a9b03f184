/*
 * Callbacks the confirmation presenter drives: progress, target display, code errors, resend
 * option, and login and sync outcomes.
 */
package com.jalranex.droidtranslator.presentation.mvp.confirmation.view

interface ConfirmationCodeView {
    fun showPhoneConfirmation(phone: String?)

    fun saveUserId(userId: String?)

    fun showGenericError()

    fun hideProgress()

    fun showLoginError()

    fun showEmailConfirmation(email: String?)

    fun showWrongCode()

    fun onLoginSuccess(userId: String)

    fun showCodeExpired()

    /**
     * ConfirmationCodePresenter passes the phone login's user id as this argument.
     */
    fun showServiceUnavailable(code: String)

    fun showResendOption()
}
