/*
 * Contract for a presenter that loads a user's phones and emails and toggles the selection of each
 * item.
 */
package com.jalranex.droidtranslator.presentation.mvp.contactselection;

import com.jalranex.droidtranslator.presentation.mvp.VoidAction;

public interface ContactSelectionPresenter extends VoidAction {

    void loadContacts();

    void toggleItem(int position, boolean isPhone);
}
