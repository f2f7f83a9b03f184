/*
 * Reads the chat dialog list from ChatRoomRepository on the database executor and delivers it on
 * the Android main thread.
 */
package com.jalranex.droidtranslator.presentation.mvp.dialogs.load;

import com.jalranex.droidtranslator.data.account.ChatRoomRepository;
import com.jalranex.droidtranslator.executors.DbExecutor;
import com.jalranex.droidtranslator.model.DialogsModel;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DialogsLoader extends BasePresenter {
    public Observable<List<DialogsModel>> getDialogs() {
        final ChatRoomRepository repo = ChatRoomRepository.INSTANCE;
        // fromCallable holds back repo.getDialogs until something subscribes, so each subscription
        // reads the list again. An exception thrown by the read reaches the subscriber as onError.
        return Observable
                .fromCallable(() -> repo.getDialogs())
                .subscribeOn(Schedulers.from(DbExecutor.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread());
    }
}
