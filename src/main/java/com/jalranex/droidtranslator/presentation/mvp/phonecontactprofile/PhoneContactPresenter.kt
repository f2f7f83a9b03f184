/*
 * Loads one phone contact for PhoneContactView: start parses the string id, asks
 * PhoneContactLoader for the details and passes the result or an error to the view. A non-numeric
 * id shows the error at once.
 */
package com.jalranex.droidtranslator.presentation.mvp.phonecontactprofile

import android.util.Log
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import io.reactivex.functions.Consumer

class PhoneContactPresenter(private val view: PhoneContactView, private val phoneContactId: String) : BasePresenter2() {

    /**
     * Created on first use, so no loader is built when the id fails to parse.
     */
    private val model: PhoneContactLoader by lazy {PhoneContactLoader() }




    fun start() {
        loadContactDetails()
    }

    private fun loadContactDetails() {
        val id : Int
        try {
            id = Integer.parseInt(phoneContactId)
        } catch (e: NumberFormatException) {
            view.showError()
            return
        }

        val disposable = model.loadPhoneContact(id).subscribe(Consumer { contactDetails: ContactDetails -> view.showContactDetails(contactDetails) },
                Consumer { e: Throwable ->
                    Log.e("PhoneContactPresenter", "Can't get phone contact details", e)
                    view.showError()
                })

        bindDisposable(disposable)

    }

}
