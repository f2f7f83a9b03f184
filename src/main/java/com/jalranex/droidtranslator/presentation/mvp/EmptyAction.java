/*
 * Singleton Action whose run does nothing; the private constructor keeps instance as the only
 * object.
 */
package com.jalranex.droidtranslator.presentation.mvp;

final class EmptyAction implements io.reactivex.functions.Action {

    final static io.reactivex.functions.Action instance = new EmptyAction();

    private EmptyAction() {
    }

    @Override
    public void run() {
    }
}
