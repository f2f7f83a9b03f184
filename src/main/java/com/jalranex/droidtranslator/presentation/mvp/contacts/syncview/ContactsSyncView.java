/*
 * Callbacks through which the contact sync presenter hands the screen a contact list or a failure.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.syncview;

import com.jalranex.droidtranslator.model.User;

import java.util.List;

public interface ContactsSyncView {
    void showContacts(List<User> contacts);

    void showError(Throwable error);

}
