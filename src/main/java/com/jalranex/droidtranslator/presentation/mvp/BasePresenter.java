package com.jalranex.droidtranslator.presentation.mvp;

import android.content.Context;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.executors.WorkExecutor;

import io.reactivex.l;
import io.reactivex.n;

public class BasePresenter {

    protected Context context = DROTRApp.getAppContext(); //контекст
    /**
     * Built per presenter instance and shared by every stream that presenter transforms.
     */
    protected n schedulerTransformer = upstream -> upstream.b(io.reactivex.g.a_2.a(WorkExecutor.instance))
            .a(io.reactivex.a.b.a_2.a()); //Scheduller
    protected io.reactivex.e_2 emptyAction = EmptyAction.instance; //пустое действие

    /**
     * Returns the same raw-typed instance for every T, so the element type is not checked here.
     */
    protected <T> n<T, T> getTransformer() {
        return schedulerTransformer;
    }


}
