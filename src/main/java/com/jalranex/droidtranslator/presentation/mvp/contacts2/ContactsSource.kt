/*
 * Contract that ContactsRepository fulfils: per-contact email and phone lookups returned as
 * Observables, with an optional items list passed through.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts2

import android.content.ContentResolver
import com.jalranex.droidtranslator.model.EmailModel
import com.jalranex.droidtranslator.model.PhoneModel
import io.reactivex.Observable

interface ContactsSource {

    fun getEmails(resolver: ContentResolver, contactId: Int, items: List<String>?): Observable<List<EmailModel>>

    fun getPhones(resolver: ContentResolver, contactId: Int, items: List<String>?): Observable<List<PhoneModel>>

}
