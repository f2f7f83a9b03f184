/*
 * Contract a screen implements so its presenter can push images, captions, hints, progress, errors
 * and recipient or contact lists into it, and read back the caption, display name, language,
 * gender hint, a captured bitmap and an image file.
 */
package com.jalranex.droidtranslator.presentation.mvp.avatar;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

public interface AvatarView {
    void setCropSize(int size, int margin);
    void setTimestamp(Long value);
    void showImages(List<String> avatarPaths);
    void setTitle(String title);
    void showProgress();
    void hideProgress();
    void setHint(String s);
    void setCaption(String s);
    String getCaption();
    void showImageUrl(String path);
    void hideKeyboard();
    void showError(String msg);
    /**
     * Not getUserId: Context already has an int getUserId().
     */
    String getGenderHint();
    String getDisplayName();
    String getLanguage();
    void showRecipients(String title, List<String> jids);
    void showContact(String contactId, String currentUserJid);
    Bitmap captureBitmap();
    File getImageFile();
    void finish();
    void showEmptyState();
}
