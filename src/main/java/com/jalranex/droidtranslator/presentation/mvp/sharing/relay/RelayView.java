/*
 * Sending side of the relay: RelayPresenter implements sendData by passing all four arguments to a
 * ReceiverView.
 */
package com.jalranex.droidtranslator.presentation.mvp.sharing.relay;

import com.jalranex.droidtranslator.model.DataToSend;
import com.jalranex.droidtranslator.presentation.mvp.VoidAction;

import java.util.List;

public interface RelayView extends VoidAction {
    void sendData(String userId, String transactionId,
                  List<DataToSend> fromList, List<DataToSend> toList);
}
