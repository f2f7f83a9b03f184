package com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.presenter;

import com.jalranex.droidtranslator.model.events.messaging.DeleteChatMessage;

/**
 * What the picture viewer asks of its presenter. The click names follow the views they are bound
 * to in PicturesViewActivity.setupView.
 */
public interface PicturesPresenterContract {

    void loadMessages();

    /**
     * One step to the next (true) or the previous picture, after a long swipe or a fling.
     */
    void navigate(boolean next, boolean byFling);

    /**
     * Back button.
     */
    void onEmpty();

    /**
     * Forward button.
     */
    void onShare();

    /**
     * Share button.
     */
    void onOpenFileClick();

    /**
     * More button: opens the options menu.
     */
    void onDismiss();

    /**
     * The menu's delete item.
     */
    void onShowInfo();

    void onMessageDeleted(DeleteChatMessage event, boolean fromDevice);

    void toggleControls();

    void destroy();
}
