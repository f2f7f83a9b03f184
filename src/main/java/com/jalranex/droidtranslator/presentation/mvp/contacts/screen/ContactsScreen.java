/*
 * Callbacks the contacts presenter drives: item lists, errors, names and results, navigation, and
 * two separate indicators, showProgress for actions and setLoading for the first load.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.screen;

import com.jalranex.droidtranslator.model.yougiver.YouGiverMainPresenteeItem;

import java.util.List;

public interface ContactsScreen {
    void showItems(List<YouGiverMainPresenteeItem> list);
    void showError(int res);
    void showName(String name);
    void showResult(String name, String u);
    void setBackIcon(int res);
    void finishScreen();
    void showProgress(boolean value);
    void setLoading(boolean value);
}
