/*
 * Presenter operations for conversation setup: owner and guest profiles, deleting conversations,
 * picking one and reading its room id.
 */
package com.jalranex.drotrlocal.conversation;

import com.jalranex.drotrlocal.model.ConversationWrapper;

import java.util.List;

public interface ConversationContract {
    void showOwnerNameDialog();
    void startGuestSetup();
    void saveConversations(List<ConversationWrapper> list);
    void onConversationSelected(ConversationWrapper item);

    long getRoomId();
}
