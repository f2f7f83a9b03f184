package com.jalranex.droidtranslator.presentation.mvp

import android.content.Context
import com.jalranex.droidtranslator.DROTRApp
import io.reactivex.b.b_2

open class BasePresenter2 : VoidAction {
    protected val context: Context = DROTRApp.getAppContext()

    private val disposables = io.reactivex.b.a_2()

    /**
     * Same effect as addDisposable; both store into one collection.
     */
    protected fun bindDisposable(disposable: b_2) {
        disposables.a(disposable)
    }

    protected fun addDisposable(disposable: b_2) {
        disposables.a(disposable)
    }

    override fun run() {
        disposables.c()
    }
}
