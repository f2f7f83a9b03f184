/*
 * Receives one shared transaction: the sender's user id, a transaction id and the two DataToSend
 * lists.
 */
package com.jalranex.droidtranslator.presentation.mvp.sharing.receiver;

import com.jalranex.droidtranslator.model.DataToSend;

import java.util.List;

public interface ReceiverView {
    void receiveData(String userId, String transactionId,
                     List<DataToSend> fromList,
                     List<DataToSend> toList);
}
