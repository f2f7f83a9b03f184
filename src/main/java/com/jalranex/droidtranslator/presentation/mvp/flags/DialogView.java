/*
 * Declares display commands for a screen with loading, refresh, empty, error and retry states,
 * along with user details such as name, photo, contact info, status, and the blocked and favorite
 * flags. Every member returns void, so a caller can push state into the view but can never read it
 * back.
 */
package com.jalranex.droidtranslator.presentation.mvp.flags;

import com.jalranex.droidtranslator.model.User;

public interface DialogView {

    void clearInput();

    void refresh();

    void showEmptyList();

    void showError(String error);

    void showDialog(String dialog,String dialogText, String ticketName);

    void showLoading();

    void hideLoading();

    void setVisible(boolean b);

    void setEnabledState(boolean show, boolean b);

    void setRefreshing(boolean show);

    void showSpinner();

    void hideSpinner();

    void showName(String name);

    void showUser(User user, String userName);

    void setBlocked(boolean userBlocked);

    void dismiss();

    void showDefault();

    void showStatus(String older, String newer, boolean isLatest);

    void setFavorite(boolean favorite);

    void showPhoto(String userName);

    void finish();

    void showConfirm();

    void setButtonsState(boolean enabled, boolean openChatEnabled);

    void setChecked(boolean all);

    void showContactInfo(String phone, String email, String additionalContacts);

    void showRetry();

    void showEmpty();

    void showTitle(String string);
}
