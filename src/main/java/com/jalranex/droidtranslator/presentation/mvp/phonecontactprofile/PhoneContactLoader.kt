/*
 * Reads one phone contact through ContactsHelper on the DbExecutor thread and delivers a
 * ContactDetails on the main thread. The raw contact is mapped so that name and photo are never
 * null.
 */
package com.jalranex.droidtranslator.presentation.mvp.phonecontactprofile

import com.jalranex.droidtranslator.executors.DbExecutor
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import com.jalranex.droidtranslator.util.ContactsHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PhoneContactLoader : BasePresenter() {

    fun loadPhoneContact(id: Int): Single<ContactDetails> {
        // fromCallable defers the query until subscription; context comes from BasePresenter.
        return Single.fromCallable { ContactsHelper.getPhoneContact(context.contentResolver, id) }
                .map { contact ->
                    // Without a display name, fall back to the first phone, then the first e-mail
                    val contactName = if (!contact.displayName.isNullOrEmpty()) contact.displayName
                                    else if (contact.phones.isNotEmpty()) contact.phones.first().phone
                                    else if (contact.emails.isNotEmpty()) contact.emails.first().email
                                    else contact.displayName

                    // A contact with no name, no phones and one e-mail a@b ends up named a@b; with
                    // none of these the name becomes an empty string, as does a null photoUri.
                    ContactDetails(contact.id, contactName ?: "", contact.photoUri ?: "", contact.emails, contact.phones)
                }
                .subscribeOn(Schedulers.from(DbExecutor))
                .observeOn(AndroidSchedulers.mainThread())
    }

}
