/*
 * Base for the chat use cases: each subclass builds a deferred Observable, and subscribe runs it
 * on a scheduler made from the TaskExecutor while delivering results on the SchedulerProvider's
 * scheduler. The latest subscription is kept so that it can later be checked or disposed.
 */
package com.jalranex.droidtranslator.chat

import com.jalranex.droidtranslator.executors.SchedulerProvider
import com.jalranex.droidtranslator.executors.TaskExecutor
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Abstract class for a UseCase that returns an instance of an [Observable].
 */
abstract class UseCase<T> protected constructor(private val threadExecutor: TaskExecutor,
                                                private val postExecutionThread: SchedulerProvider) {

    /**
     * Holds only the most recent subscription; a second subscribe overwrites it without disposing
     * the earlier one, so dispose then reaches only the newest.
     */
    private var disposable: Disposable? = null

    protected abstract fun createObservable(): Observable<T>

    /**
     * With no callbacks, emitted values are ignored and an error goes to RxJava's global error
     * handler.
     */
    fun subscribe() {
        disposable = createObservable()
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.scheduler)
                .subscribe()
    }

    fun subscribe(onNext: Consumer<T>, onError: Consumer<Throwable>) {
        disposable = createObservable()
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.scheduler)
                .subscribe(onNext, onError)
    }

    /**
     * False before any subscribe call, because no disposable exists yet.
     */
    val isDisposed: Boolean
        get() = if (disposable != null) disposable!!.isDisposed else false

    fun dispose() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

}
