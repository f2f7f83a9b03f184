/*
 * Gives the contacts presenter its contacts from UsersManager and forwards its keys to
 * YouGiverLinks. The UsersManager is looked up once, with the application context, when the
 * repository is built.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.data;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.links.YouGiverLinks;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter;
import com.jalranex.droidtranslator.xmpp.UsersManager;
import com.jalranex.droidtranslator.xmpp.UsersManager_;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.Callable;

public class ContactsRepository extends BasePresenter
        implements ContactsDataSource {

    private UsersManager usersManager;

    public ContactsRepository() {
        usersManager = UsersManager_
                .getInstance_(DROTRApp.getAppContext());
    }

    @Override
    public Observable<List<User>> getContacts() {

        // fromCallable defers the read until subscription and turns a thrown exception into an
        // error, and RxJava 2 also treats a null return as an error. The result then goes through
        // the inherited transformer.
        return Observable.fromCallable((Callable<List<User>>) () -> usersManager.getAllDrotrContacts())
                .compose(getTransformer());
    }

    @Override
    public void saveValue(String pref, String key) {

        YouGiverLinks.loadGiftLink(pref, key);
    }
}
