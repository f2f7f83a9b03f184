/*
 * Gives presenters the application context, a scheduler transformer and a no-op Action.
 */
package com.jalranex.droidtranslator.presentation.mvp;

import android.content.Context;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.executors.WorkExecutor;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class BasePresenter {

    protected Context context = DROTRApp.getAppContext(); //контекст
    /**
     * Work subscribes on a WorkExecutor-backed scheduler, and results arrive on the Android main
     * thread.
     */
    protected ObservableTransformer schedulerTransformer = upstream -> upstream.subscribeOn(Schedulers.from(WorkExecutor.INSTANCE))
            .observeOn(AndroidSchedulers.mainThread()); //Scheduller
    protected Action emptyAction = EmptyAction.instance; //пустое действие

    /**
     * The raw transformer only switches threads, so returning it for any T is type-correct.
     */
    protected <T> ObservableTransformer<T, T> getTransformer() {
        return schedulerTransformer;
    }


}
