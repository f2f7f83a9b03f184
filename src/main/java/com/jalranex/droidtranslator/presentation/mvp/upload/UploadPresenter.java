/*
 * Drives backup export and import for an upload screen. resolveFile builds a backup from
 * BackupManager, writes it to the chosen path and hands the resulting file Uri to the view.
 * saveAvatar reads a backup from a Uri, rejects it unless it names the current user, and restores
 * it. Both run on the database executor and report on the main thread. beginDownload and
 * beginUpload set mutually exclusive pending flags, and dispatchPending clears them and hides the
 * matching progress.
 */
package com.jalranex.droidtranslator.presentation.mvp.upload;

import android.net.Uri;

import com.jalranex.droidtranslator.data.backup.BackupManager;
import com.jalranex.droidtranslator.data.dto.SyncResponse;
import com.jalranex.droidtranslator.executors.DbExecutor;
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.xmpp.MessagesManager;
import com.jalranex.droidtranslator.xmpp.MessagesManager_;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

public class UploadPresenter extends BasePresenter2 {

    private UploadView view;
    private boolean awaitingDownload;
    private boolean awaitingUpload;
    private MessagesManager messagesManager;
    private com.jalranex.droidtranslator.util.BackupManager fileManager;
    private String userId;
    public UploadPresenter(UploadView view) {
        this.view = view;
        this.messagesManager = MessagesManager_.getInstance_(getContext());
        this.fileManager = new com.jalranex.droidtranslator.util.BackupManager(getContext());
        // Read once here; the ownership check in saveAvatar compares against this value, not the
        // user who is current at import time.
        userId = AppPreferences.getCurrentUser(getContext());
    }

    public void beginDownload() {
        this.awaitingDownload = true;
        this.awaitingUpload = false;
        view.refreshButtons();
    }

    public void beginUpload() {
        this.awaitingUpload = true;
        this.awaitingDownload = false;
        view.refreshButtons();
    }

    public void onPathSelected(String filePath) {
        resolveFile(filePath);
    }

    public void applyAvatar(Uri savedFileUri) {
        saveAvatar(savedFileUri);
    }

    /**
     * The begin methods clear each other's flag, so at most one pending flag is set and at most
     * one progress indicator is hidden here.
     */
    public void dispatchPending() {
        if(awaitingDownload){
            awaitingDownload = false;
            view.hideDownloadProgress();
        }
        if(awaitingUpload){
            awaitingUpload = false;
            view.hideUploadProgress();
        }
    }

    /**
     * Runs after a successful restore: posts UsersDataChanged on the default EventBus, retries
     * failed messages and refreshes the view's user list.
     */
    private void finishUpload() {
        EventBus.getDefault().post(new UsersDataChanged(false, null, "", false));
        messagesManager.resendFailedMessagesQuickly();
        view.refreshUsers();
    }

    private void saveAvatar(Uri sourceUri) {
        view.showApplyingAvatar();

        addDisposable(Completable.fromAction(() -> {
                SyncResponse backup = fileManager.importBackup(sourceUri);
                // a backup belonging to another account is rejected
                if(backup.getCurrentUserJid() == null || !backup.getCurrentUserJid().equals(userId))
                    throw new IllegalAccessException();
                BackupManager.INSTANCE.restoreBackup(backup);
                BackupManager.INSTANCE.restoreBackup(backup);})
                .subscribeOn(Schedulers.from(DbExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            view.hideProgress();
                            finishUpload();
                        },
                        e -> {
                            e.printStackTrace();
                            view.hideProgress();
                            // The ownership check throws IllegalAccessException, which is how a
                            // backup for another account is told apart from read or restore
                            // failures.
                            if (e instanceof IllegalAccessException) {
                                view.showOwnershipError();
                            } else {
                                view.showSaveError();
                            }
                        }));
    }

    private void resolveFile(String sourceFile) {
        view.showResolvingFile();
        // runs on the database executor, result is delivered on the main thread
        addDisposable(Observable.fromCallable((Callable<Uri>) () -> {
            SyncResponse backup = BackupManager.INSTANCE.createBackup();
            File parsed = fileManager.exportBackup(sourceFile, backup);
            // A null or missing file becomes an IOException, so the error callback shows the file
            // error instead of a Uri being emitted.
            if(parsed == null || !parsed.exists()) throw new IOException();
            return Uri.parse("file://" + parsed.getAbsolutePath());
        })
                .subscribeOn(Schedulers.from(DbExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> {
                    view.hideProgress();
                    if( uri != null){
                        view.clearErrors();
                        view.showAvatar(uri);
                    } else view.showFileError();
                    },
                    e -> {
                        e.printStackTrace();
                        view.showFileError();
                        view.hideProgress();
                        }));
        }
}
