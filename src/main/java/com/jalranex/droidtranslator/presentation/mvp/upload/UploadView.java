/*
 * Screen contract for UploadPresenter: button and user list refreshes, progress states for each
 * step, error messages, and display of the exported file Uri.
 */
package com.jalranex.droidtranslator.presentation.mvp.upload;

import android.net.Uri;

public interface UploadView {

    void refreshButtons();

    void refreshUsers();

    void clearErrors();

    void showResolvingFile();

    void showApplyingAvatar();

    void hideProgress();

    void showFileError();

    void showSaveError();

    void showOwnershipError();

    void showAvatar(Uri uri);

    void hideDownloadProgress();

    void hideUploadProgress();
}
