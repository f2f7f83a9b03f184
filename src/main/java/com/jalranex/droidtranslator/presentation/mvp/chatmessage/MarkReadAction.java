/*
 * RxJava Action that calls onMessageRead on its view when run; ChatMessagePresenter uses it as the
 * success callback after a reply is sent.
 */
package com.jalranex.droidtranslator.presentation.mvp.chatmessage;

import io.reactivex.functions.Action;

final class MarkReadAction implements Action {
    private final ChatMessageView view;

    private MarkReadAction(ChatMessageView view) {
        this.view = view;
    }

    static Action create(ChatMessageView view) {
        return new MarkReadAction(view);
    }

    @Override
    public void run() {
        view.onMessageRead();
    }
}
