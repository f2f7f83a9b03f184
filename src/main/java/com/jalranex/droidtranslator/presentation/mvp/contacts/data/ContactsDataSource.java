/*
 * Contact data access for the presenter: it reads contacts as an Observable and passes a value and
 * key on.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.data;

import com.jalranex.droidtranslator.model.User;

import io.reactivex.Observable;

import java.util.List;

public interface ContactsDataSource {
    Observable<List<User>> getContacts();

    void saveValue(String pref, String key);
}
