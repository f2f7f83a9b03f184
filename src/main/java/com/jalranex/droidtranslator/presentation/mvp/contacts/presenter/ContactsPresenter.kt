/*
 * Builds the RxJava streams a contacts screen subscribes to: app contacts from UsersManager,
 * search results, blocked users, and a merged list of app and device contacts. Device contacts are
 * read from a ContentResolver through ContactsHelper inside Callable loaders run on DbExecutor,
 * with results delivered on the Android main thread. loadMergedContacts zips three single-value
 * sources, so it emits one list only once all three have emitted. The fromCallable-based streams
 * do no work until subscribed.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.presenter

import android.content.ContentResolver

import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.executors.DbExecutor
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import com.jalranex.droidtranslator.util.ContactsHelper
import com.jalranex.droidtranslator.xmpp.UsersManager
import com.jalranex.droidtranslator.xmpp.UsersManager_

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable
import java.util.concurrent.Executor

class ContactsPresenter : BasePresenter {
    /**
     * Source for app-side contact loads, search and blocked users; device contacts bypass it and
     * go through ContactsHelper.
     */
    private val usersManager: UsersManager

    constructor() : super() {
        usersManager = UsersManager_.getInstance_(DROTRApp.getAppContext())
    }

    fun loadAllDrotrContacts(): Observable<List<User>> {
        // The manager call is deferred into fromCallable, so it runs once per subscription rather
        // than when this method is called.
        return Observable.fromCallable({
            usersManager.getAllDrotrContacts()
        }).compose(getTransformer())
    }

    fun searchContacts(filter: String): Observable<List<User>> {
        // Search is delegated to the manager's own Observable with only getTransformer added, so
        // the filter is passed unchanged, including an empty string.
        return usersManager.searchUsers(filter).compose(getTransformer())
    }

    fun loadBlockedContacts(): Observable<List<User>> {
        // Reads blocked users on DbExecutor and delivers on the main thread, with the scheduling
        // written out here rather than through getTransformer.
        return Observable.fromCallable({
            usersManager.getAllBlockedUsers()
        }).subscribeOn(Schedulers.from(DbExecutor)).observeOn(AndroidSchedulers.mainThread())
    }

    fun loadMergedContacts(contentResolver: ContentResolver): Observable<List<User>> {
        System.currentTimeMillis()
        // zip pairs the first item from each source; since each fromCallable emits once, the
        // merger runs once, and an error from any source ends the whole stream with that error.
        // The argument order fixes the merger's parameters: app contacts, then
        // ResolverContactsLoader output, then ResolverBlockedLoader output.
        return Observable.zip(loadAllDrotrContacts(),
                loadResolverContacts(contentResolver),
                loadResolverBlockedContacts(contentResolver),
                ContactsPresenter.ContactsMerger)
    }

    private fun loadResolverContacts(context: ContentResolver): Observable<ArrayList<User>> {
        // Wraps the resolver query in a Callable so it runs on DbExecutor at subscription, not on
        // the caller's thread.
        return Observable.fromCallable(ContactsPresenter.ResolverContactsLoader(context))
                .subscribeOn(Schedulers.from(DbExecutor as Executor))
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun loadResolverBlockedContacts(context: ContentResolver): Observable<ArrayList<User>> {
        // Same scheduling as loadResolverContacts; its list becomes the base that ContactsMerger
        // extends and returns.
        return Observable.fromCallable(ContactsPresenter.ResolverBlockedLoader(context))
                .subscribeOn(Schedulers.from(DbExecutor as Executor))
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Deferred device-contact query for the second zip input; it holds the resolver until call()
     * runs.
     */
    private class ResolverContactsLoader : Callable<ArrayList<User>> {
        private val resolver: ContentResolver

        constructor(context: ContentResolver) {
            this.resolver = context
        }

        @Throws(Exception::class)
        override fun call(): ArrayList<User> {
            return loadContacts()
        }

        private fun loadContacts(): ArrayList<User> {
            // Any exception from ContactsHelper propagates through call() and becomes an error of
            // the Observable.
            return ContactsHelper.getDeviceContactsWithEmail(this.resolver)
        }
    }

    /**
     * Third zip input, loaded through ContactsHelper.getDeviceContactsWithPhone; the merger
     * mutates and returns this list.
     */
    private class ResolverBlockedLoader : Callable<ArrayList<User>> {
        private val resolver: ContentResolver

        constructor(context: ContentResolver) {
            this.resolver = context
        }

        @Throws(Exception::class)
        override fun call(): ArrayList<User> {
            return loadBlockedContacts()
        }

        private fun loadBlockedContacts(): ArrayList<User> {
            return ContactsHelper.getDeviceContactsWithPhone(this.resolver)
        }
    }

    // App contacts replace equal device contacts and are appended last.
    private object ContactsMerger : Function3<List<User>, ArrayList<User>, ArrayList<User>, List<User>> {
        /**
         * Mutates contacts3 in place: adds contacts2, removes anything equal by User.equals to an
         * app contact, then appends the app list. Example: contacts3 [A, B], contacts2 [B, C],
         * contacts [C] gives [A, B, B, C] after adding, [A, B, B] after removal, and [A, B, B, C]
         * returned; duplicates between the two device lists are kept.
         */
        override fun apply(contacts: List<User>, contacts2: ArrayList<User>, contacts3: ArrayList<User>): ArrayList<User> {
            contacts3.addAll(contacts2)
            contacts3.removeAll(contacts)
            contacts3.addAll(contacts)
            return contacts3
        }
    }
}
