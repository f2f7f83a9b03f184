/*
 * Screen callbacks for the dialog list: a loading state, the dialogs and their unread counts.
 */
package com.jalranex.droidtranslator.presentation.mvp.dialogs.view;

import com.jalranex.droidtranslator.model.DialogsModel;

import java.util.List;

public interface DialogsView {
    void showLoading();

    void showDialogs(List<DialogsModel> contacts);

    void showUnreadCounts(List<Integer> countsList);
}
