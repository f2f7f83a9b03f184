/*
 * Gathers a presenter's Rx subscriptions in one CompositeDisposable so they can all be ended
 * together.
 */
package com.jalranex.droidtranslator.presentation.mvp;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds a presenter's subscriptions; destroy() disposes them all.
 */
public abstract class DisposablePresenter {

    private final CompositeDisposable disposables = new CompositeDisposable();

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public void destroy() {
        // clear() disposes the held subscriptions but leaves the container usable, so
        // addDisposable still works after destroy().
        disposables.clear();
    }
}
