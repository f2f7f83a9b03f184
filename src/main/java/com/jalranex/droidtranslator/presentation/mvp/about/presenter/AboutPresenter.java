/*
 * Click actions the info screen forwards to its presenter, plus detaching the view.
 */
package com.jalranex.droidtranslator.presentation.mvp.about.presenter;

public interface AboutPresenter {

    void onCloseClick();

    void onOpenSiteClick();

    void detachView();
}
