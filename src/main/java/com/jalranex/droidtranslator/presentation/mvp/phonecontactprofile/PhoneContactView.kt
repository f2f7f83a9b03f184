/*
 * Callbacks through which PhoneContactPresenter shows a loaded contact or a failure.
 */
package com.jalranex.droidtranslator.presentation.mvp.phonecontactprofile

interface PhoneContactView {
    fun showContactDetails(details: ContactDetails)
    fun showError()
}
