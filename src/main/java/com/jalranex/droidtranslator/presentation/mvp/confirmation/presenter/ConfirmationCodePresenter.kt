/*
 * Runs the confirmation-code step of login, with confirmationType choosing the email or phone path
 * through a case-insensitive match against two fixed strings; any other type makes both public
 * methods do nothing. The email path hands the returned id to the view. The phone path instead
 * starts a SyncAccountUseCase, whose Boolean result picks success or a login error. Both paths map
 * WrongConfirmCodeException, ExpiredConfirmCodeException and any other error to distinct view
 * calls. Each subscription, including a wrapper around the sync use case, is passed to
 * addDisposable on the base class.
 */
package com.jalranex.droidtranslator.presentation.mvp.confirmation.presenter

import com.jalranex.droidtranslator.MainThreadScheduler
import com.jalranex.droidtranslator.chat.SyncAccountUseCase
import com.jalranex.droidtranslator.executors.WorkExecutor
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import com.jalranex.droidtranslator.presentation.mvp.confirmation.login.ConfirmationLoginRepository
import com.jalranex.droidtranslator.presentation.mvp.confirmation.view.ConfirmationCodeView
import com.jalranex.droidtranslator.retrofit_helper.models.UserId
import com.jalranex.droidtranslator.util.exceptions.ExpiredConfirmCodeException
import com.jalranex.droidtranslator.util.exceptions.WrongConfirmCodeException
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer

class ConfirmationCodePresenter(
    private val view: ConfirmationCodeView,
    private val confirmationType: String,
    private val confirmationTarget: String
) : BasePresenter2() {


    /**
     * Each presenter owns its own repository, whose login streams already have the base class
     * transformer applied.
     */
    private val repository: ConfirmationLoginRepository = ConfirmationLoginRepository()
    /**
     * Holds the most recent sync use case, so a repeated phone login can dispose the earlier one
     * before starting another.
     */
    private var loginSubscription: SyncAccountUseCase? = null


    /**
     * Shows the confirmation target for the current confirmation type.
     */
    fun resendCode() {
        // A type that matches neither string falls through and leaves the view unchanged.
        when {
            confirmationType.equals("ConfirmationCodeFragment_type_email", ignoreCase = true) -> {
                view.showEmailConfirmation(confirmationTarget)
            }
            confirmationType.equals("ConfirmationCodeFragment_type_phone", ignoreCase = true) -> {
                view.showPhoneConfirmation(confirmationTarget)
            }
        }
    }

    /**
     * Action method to confirm input confirmation code.
     *
     * @param code confirmation code.
     */
    fun confirmCode(code: String) {
        when {
            confirmationType.equals("ConfirmationCodeFragment_type_email", ignoreCase = true) -> {
                confirmEmailCode(code, confirmationTarget)
            }
            confirmationType.equals("ConfirmationCodeFragment_type_phone", ignoreCase = true) -> {
                confirmPhoneCode(code, confirmationTarget)
            }
        }
    }

    private fun confirmEmailCode(code: String, email: String) {
        try {
            val subscription: Disposable = repository.loginByEmail(code, email).subscribe(
                Consumer<UserId> {
                    view.hideProgress()
                    // A null result or an empty id is treated like a failed login and shows the
                    // generic error.
                    if (it != null && it.id.isNotEmpty()) {
                        view.saveUserId(it.id)
                    } else {
                        view.showGenericError()
                    }
                },
                Consumer<Throwable> {
                    view.hideProgress()
                    it.printStackTrace()

                    // Only an expired code also offers a resend, while a wrong code leaves the
                    // user to retype it.
                    when (it) {
                        is WrongConfirmCodeException -> {
                            view.showWrongCode()
                        }
                        is ExpiredConfirmCodeException -> {
                            view.showCodeExpired()
                            view.showResendOption()
                        }
                        else -> {
                            view.showGenericError()

                        }
                    }
                }
            )


            addDisposable(subscription)
        } catch (exception: NumberFormatException) {
            view.showGenericError()
        }
    }

    private fun confirmPhoneCode(code: String, phone: String) {
        try {
            val subscription: Disposable = repository.loginByPhone(code, phone).subscribe(
                Consumer<UserId> {
                    view.hideProgress()
                    if (it != null && it.id.isNotEmpty()) {
                        // Unlike the email path, the id is not saved here but passed on to the
                        // account sync, which reports the outcome.
                        loginWithXmpp(it.id)
                    } else {
                        view.showGenericError()
                    }
                },
                Consumer<Throwable> {
                    view.hideProgress()
                    it.printStackTrace()

                    when (it) {
                        is WrongConfirmCodeException -> {
                            view.showWrongCode()
                        }
                        is ExpiredConfirmCodeException -> {
                            view.showCodeExpired()
                            view.showResendOption()
                        }
                        else -> {
                            view.showGenericError()
                        }
                    }
                }
            )
            addDisposable(subscription)
        } catch (exception: NumberFormatException) {
            view.showGenericError()
        }
    }


    private fun loginWithXmpp(login: String) {
        // Disposes any previous sync before replacing it, so two syncs never report to the view at
        // once.
        loginSubscription?.dispose()
        loginSubscription = SyncAccountUseCase(WorkExecutor, MainThreadScheduler())
        // The local copy lets the action below dispose this exact instance even after
        // loginSubscription is reassigned.
        val syncUseCase = loginSubscription
        // Wrapping the use case in a Disposable ties its disposal to the presenter's other
        // subscriptions.
        addDisposable(Disposables.fromAction { syncUseCase?.dispose() })
        loginSubscription?.subscribe(
            Consumer<Boolean> {
                if (it) {
                    view.onLoginSuccess(login)
                } else {
                    view.showLoginError()
                }
            },
            Consumer<Throwable> {
                when {
                    // This is exact string equality, so any message with other text or casing
                    // falls to the generic login error.
                    it.message != null && it.message == "XMPPError: service-unavailable - cancel" ->
                        view.showServiceUnavailable(login)
                    else -> {
                        it.printStackTrace()
                        view.showLoginError()
                    }
                }
            }
        )
    }
}
