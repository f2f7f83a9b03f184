/*
 * UI callbacks for the contact selection screen: title and subtitle, the phone and email item
 * lists with or without flags saying which kinds exist, and a loading indicator.
 */
package com.jalranex.droidtranslator.presentation.mvp.contactselectionview;

import com.jalranex.droidtranslator.model.DataToSend;

import java.util.List;

public interface ContactSelectionView {
    void showTitle(String name);

    void showSubtitle(String userId);

    void showItems(List<DataToSend> items, List<DataToSend> emailItems);

    void showItemsWithFlags(List<DataToSend> phonesDatatoSend,
                            List<DataToSend> emailDatatoSend, boolean phoneItems, boolean emailItems);

    void showProgress(boolean isLoading);
}
