package com.jalranex.droidtranslator.presentation.mvp;

/**
 * Stateless singleton; the private constructor leaves instance as the only object.
 */
final class EmptyAction implements io.reactivex.e_2 {

    final static io.reactivex.e_2 instance = new EmptyAction();

    private EmptyAction() {
    }
}
