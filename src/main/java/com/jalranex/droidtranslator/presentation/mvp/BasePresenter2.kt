package com.jalranex.droidtranslator.presentation.mvp

import android.content.Context
import com.jalranex.droidtranslator.DROTRApp
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BasePresenter2 : VoidAction {
    protected val context: Context = DROTRApp.getAppContext()

    private val disposables = CompositeDisposable()

    /**
     * Same effect as addDisposable; both store into one collection.
     */
    protected fun bindDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /**
     * Clears the subscriptions. Subclasses that hold more (bus registration, executors) override
     * this; run() and detachView() end up here too.
     */
    open fun run2() {
        disposables.clear()
    }

    override fun run() = run2()

    fun detachView() = run2()
}
