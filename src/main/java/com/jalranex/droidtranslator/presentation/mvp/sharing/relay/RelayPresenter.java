/*
 * Hands shared data from the sending side to a ReceiverView, with all four values unchanged, as
 * the RelayView implementation.
 */
package com.jalranex.droidtranslator.presentation.mvp.sharing.relay;

import com.jalranex.droidtranslator.model.DataToSend;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.sharing.receiver.ReceiverView;

import java.util.List;

public class RelayPresenter extends BasePresenter2 implements RelayView {

    private ReceiverView view;

    public RelayPresenter(ReceiverView v) {
        this.view = v;
    }

    @Override
    public void sendData(String userId, String transactionId,
                         List<DataToSend> fromList,
                         List<DataToSend> toList) {

        // With no view the data is dropped silently; the same list objects that came in reach the
        // view.
        if (view != null)
            view.receiveData(userId, transactionId, fromList, toList);
    }
}
