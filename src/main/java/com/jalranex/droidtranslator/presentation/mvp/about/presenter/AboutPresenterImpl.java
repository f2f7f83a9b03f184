/*
 * Turns the info screen's clicks into view calls. It holds the view until detachView clears it,
 * and each handler checks for a null view first.
 */
package com.jalranex.droidtranslator.presentation.mvp.about.presenter;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.mvp.about.view.AboutView;
import com.jalranex.droidtranslator.util.NetworkUtils;

/**
 * Does nothing once the view is detached.
 */
public class AboutPresenterImpl implements AboutPresenter {

    private AboutView view;

    public AboutPresenterImpl(AboutView view) {
        this.view = view;
    }

    @Override
    public void onCloseClick() {
        if (view != null) {
            view.close();
        }
    }

    /**
     * Opens the YouGiver site, the same address YouGiverSettingsPresenterImpl.openWebsite opens.
     */
    @Override
    public void onOpenSiteClick() {
        if (view == null) {
            return;
        }
        // With no network, only the error message is shown and no URL is opened.
        if (!NetworkUtils.isNetworkAvailable()) {
            view.showNetworkError(R.string.check_network_message);
            return;
        }
        view.openUrl("https://yougiver.me/");
    }

    @Override
    public void detachView() {
        // After this call, both click handlers return without touching the view.
        view = null;
    }
}
