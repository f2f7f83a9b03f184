/*
 * Actions the contacts screen can ask of its presenter; ContactsPresenter implements them, and
 * onResult takes a name plus one of the keys sent by inviteUser or sendRequest.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.contract;

import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.VoidAction;

public interface ContactsContract2 extends VoidAction {
    void loadContacts();

    void goBack();

    void inviteUser(User user);

    void sendRequest(boolean create);

    void hideProgress();

    void onResult(String name, String key);
}
