/*
 * Loads one contact's email and phone models as one-shot Observables. Each getter wraps its
 * arguments in a Callable that calls ContactsHelper, runs it on a scheduler built from DbExecutor,
 * and delivers the list on the Android main thread. The lookup runs only when something
 * subscribes, and it runs again for each subscription. Any exception thrown by the helper reaches
 * the subscriber as onError.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts2

import android.content.ContentResolver
import com.jalranex.droidtranslator.executors.DbExecutor
import com.jalranex.droidtranslator.model.EmailModel
import com.jalranex.droidtranslator.model.PhoneModel
import com.jalranex.droidtranslator.util.ContactsHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class ContactsRepository : ContactsSource {

    override fun getEmails(resolver: ContentResolver, contactId: Int, items: List<String>?): Observable<List<EmailModel>> {
        // subscribeOn keeps the helper call off the caller's thread, and observeOn brings the
        // single emitted list back to the main thread for the subscriber.
        return Observable.fromCallable(EmailsCallable(resolver, contactId, items))
                .subscribeOn(Schedulers.from(DbExecutor))
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun getPhones(resolver: ContentResolver, contactId: Int, items: List<String>?): Observable<List<PhoneModel>> {
        return Observable.fromCallable(PhonesCallable(resolver, contactId, items))
                .subscribeOn(Schedulers.from(DbExecutor))
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Captures the arguments at construction, so the deferred query uses the values passed to
     * getEmails; PhonesCallable does the same for getPhones.
     */
    private class EmailsCallable(private val resolver: ContentResolver,
                                 private val contactId: Int,
                                 private val items: List<String>?) : Callable<List<EmailModel>> {
        @Throws(Exception::class)
        override fun call(): List<EmailModel> = loadEmails()

        private fun loadEmails() = ContactsHelper.getEmailModels(resolver, contactId, items)
    }

    private class PhonesCallable(private val resolver: ContentResolver,
                                 private val contactId: Int,
                                 private val items: List<String>?) : Callable<List<PhoneModel>> {
        @Throws(Exception::class)
        override fun call(): List<PhoneModel> = loadPhones()

        private fun loadPhones() = ContactsHelper.getPhoneModels(resolver, contactId, items)
    }

}
