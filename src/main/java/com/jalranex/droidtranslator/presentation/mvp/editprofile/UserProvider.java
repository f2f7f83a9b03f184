/*
 * Wraps model.getUser() in a Callable, so the user is fetched on whichever thread runs it, such as
 * an Observable's subscribe scheduler.
 */
package com.jalranex.droidtranslator.presentation.mvp.editprofile;

import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.profile.ProfileModel;

import java.util.concurrent.Callable;

final class UserProvider implements Callable<User> {

    private final ProfileModel model;

    private UserProvider(ProfileModel model) {
        this.model = model;
    }

    static Callable<User> create(ProfileModel model) {
        return new UserProvider(model);
    }

    @Override
    public User call() {
        return model.getUser();
    }
}
