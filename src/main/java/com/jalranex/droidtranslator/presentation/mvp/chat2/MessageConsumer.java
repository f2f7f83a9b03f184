/*
 * Adapts a ChatView to an RxJava Consumer: each value it accepts is taken as a server message id
 * and removed from the view.
 */
package com.jalranex.droidtranslator.presentation.mvp.chat2;

import io.reactivex.functions.Consumer;

import com.jalranex.droidtranslator.presentation.mvp.chat.view2.ChatView;

final class MessageConsumer implements Consumer {

    private final ChatView view;

    /**
     * Private, so instances come only from create.
     */
    private MessageConsumer(ChatView view) {

        this.view = view;
    }

    static Consumer create(final ChatView view) {

        return new MessageConsumer(view);
    }

    @Override
    public void accept(Object serverMessageId) {
       view.removeMessage((String) serverMessageId);
    }
}
