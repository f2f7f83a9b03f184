/*
 * Shows an advert slider with a dots indicator and two actions, driven by an AboutPresenter.
 * viewPager and dotsTabLayout are package fields that a subclass fills before it calls setupViews,
 * which attaches AdvertPagerAdapter, links the dots to the pager and creates the presenter. The
 * presenter answers clicks through openUrl, close and showNetworkError, and is detached in
 * onDestroy.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.jalranex.droidtranslator.links.YouGiverLinks;
import com.jalranex.droidtranslator.presentation.mvp.about.presenter.AboutPresenter;
import com.jalranex.droidtranslator.presentation.mvp.about.presenter.AboutPresenterImpl;
import com.jalranex.droidtranslator.presentation.mvp.about.view.AboutView;
import com.jalranex.droidtranslator.presentation.ui.activities.YouGiverChoosePresenteeActivity_;
import com.jalranex.droidtranslator.presentation.ui.adapters.AdvertPagerAdapter;

public class YouGiverBaseFragment extends Fragment implements AboutView {

    /**
     * Dots indicator of how many info slide we have
     */
    TabLayout dotsTabLayout;

    /**
     * info slider
     */
    ViewPager viewPager;

    private AboutPresenter presenter;

    public static YouGiverBaseFragment newInstance() {
        Bundle args = new Bundle();
        // Creates YouGiverFragment, the subclass that binds the views and calls setupViews.
        YouGiverBaseFragment fragment = new YouGiverFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Init view pager
     */
    void setupViews() {
        AdvertPagerAdapter pagerAdapter = new AdvertPagerAdapter(getActivity());

        viewPager.setAdapter(pagerAdapter);

        // With autoRefresh set to true, the dots are rebuilt whenever the adapter's content
        // changes.
        dotsTabLayout.setupWithViewPager(viewPager, true);

        // The presenter is created here, so the click methods would throw if called before
        // setupViews.
        presenter = new AboutPresenterImpl(this);
    }

    void onMakeGiftClicked() {
        presenter.onCloseClick();
    }

    void onLearnMoreClicked() {
        presenter.onOpenSiteClick();
    }

    @Override
    public void onDestroy() {
        // The presenter is null if setupViews never ran.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    public void openUrl(String url) {
        if (getActivity() != null) {
            YouGiverLinks.openLink(url, getActivity());
        }
    }

    @Override
    public void close() {
        // Opens the next screen without finishing the current activity.
        startActivity(new Intent(getContext(), YouGiverChoosePresenteeActivity_.class));
    }

    @Override
    public void showNetworkError(final int messageId) {
        Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
    }
}
