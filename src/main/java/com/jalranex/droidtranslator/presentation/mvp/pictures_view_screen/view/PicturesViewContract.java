/*
 * The calls PicturesPresenter makes on the picture viewer: title, pager, sender line, closing, and
 * handing off to forwarding, sharing and delete confirmation.
 */
package com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.view;

import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.presentation.ui.adapters.PictureAdapter;

import java.util.List;

/**
 * The full-screen picture viewer (PicturesViewActivity).
 */
public interface PicturesViewContract {

    void setTitleText(String name);

    /**
     * startingPosition indexes fileMessages.
     */
    void showMessages(List<FileMessage> fileMessages, int startingPosition);

    void setSenderInfo(String senderName, String date, String count);

    void closeScreen();

    int getVisiblePosition(boolean first);

    /**
     * Opens the contact picker to forward the messages with these ids.
     */
    void openContactPicker(List<String> ids);

    void shareImage(String path);

    void showOptionsMenu();

    void confirmDelete(FileMessage fileMessage);

    /**
     * This may return null; PicturesPresenter checks for that before it reports a removal.
     */
    PictureAdapter getAdapter();

    void setToolbarVisible(boolean visible);
}
