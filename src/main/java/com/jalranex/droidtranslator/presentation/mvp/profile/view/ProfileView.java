/*
 * Callbacks a profile screen exposes to the code driving it. They cover showing a user, a user
 * list or a string list, messages, dialogs, errors and a status or count. They also handle saving
 * or showing a file, retry, empty and loading states, clearing the view and hiding the keyboard.
 */
package com.jalranex.droidtranslator.presentation.mvp.profile.view;

import com.jalranex.droidtranslator.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface ProfileView {
    void showUser(User user);

    void clearView();

    void showRetry();

    void showError(String msg);

    void showNothing();

    void showDialog(String title, String message);

    void showEmpty();

    void showList(ArrayList<String> items);

    /**
     * The second argument travels with the user list.
     */
    void showUsers(List<User> userList, String empty);

    void saveFile(File image);

    void showFile(File image);

    void showTitledMessage(String status, String msg);

    void showMessage(String msg);

    void hideLoading();

    void showStatus(String status);

    void showCount(int count);

    void hideKeyboard();

    void showUserState(User user, boolean status);
}
