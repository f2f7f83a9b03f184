/*
 * Attaches a FileChooserDialog file-selection listener to the BackupChatsActivity passed to its
 * constructor and keeps that activity in a final field.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import com.jalranex.droidtranslator.presentation.ui.dialog.FileChooserDialog;

final class BackupChatsFileSelectListener implements FileChooserDialog.FileSelectListener {

    private final BackupChatsActivity activity;

    BackupChatsFileSelectListener(BackupChatsActivity activity) {
        this.activity = activity;
    }
}
