/*
 * Binds the views and click handlers of YouGiverSettingsActivity through AndroidAnnotations'
 * OnViewChangedNotifier. onCreate makes this notifier current, registers the activity as its
 * listener, runs the base onCreate, restores the previous notifier and inflates the settings
 * layout. Inflation goes through the overridden setContentView, which fires onViewChanged. That
 * method assigns twelve view fields, looks up five click-only views, attaches handlers to seven
 * views (the reason block, the country and city fields, save, and three blocks that all open the
 * website), and finally calls initPresenter, so the presenter starts only after every field is
 * set.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class YouGiverSettingsActivity_
    extends YouGiverSettingsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only around the base onCreate, so the registration in
        // injectExtras_ attaches this activity to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectExtras_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout fires onViewChanged, which binds the fields and starts the
        // presenter.
        setContentView(R.layout.yougiver_settings_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; the assignment's target type decides the result, and a mismatch throws
        // ClassCastException.
        return ((T)findViewById(id));
    }

    private void injectExtras_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three overloads notify, so replacing the content rebinds the fields and starts
        // initPresenter again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are bound before initPresenter runs, because presenter.start and
        // updateReasonVisibility use them.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.login_toolbar));
        tvTitle = ((TextView) hasViews.internalFindViewById(R.id.login_toolbar_title));
        tvReasonAnswer = ((TextView) hasViews.internalFindViewById(R.id.tv_reason_answer));
        ivArrowDown = ((ImageView) hasViews.internalFindViewById(R.id.iv_arrow_down));
        flProgressBar = ((FrameLayout) hasViews.internalFindViewById(R.id.fl_progress_bar));
        tvConfirm = ((TextView) hasViews.internalFindViewById(R.id.tv_confirm));
        cbConfirm = ((CheckBox) hasViews.internalFindViewById(R.id.cb_confirm));
        etUserName = ((EditText) hasViews.internalFindViewById(R.id.et_user_name));
        etCountry = ((EditText) hasViews.internalFindViewById(R.id.et_country));
        etCity = ((EditText) hasViews.internalFindViewById(R.id.et_city));
        etUserPhone = ((EditText) hasViews.internalFindViewById(R.id.et_user_phone));
        etUserAddress = ((EditText) hasViews.internalFindViewById(R.id.et_user_address));
        // These five views only receive click handlers and are not kept as fields.
        View view_reasonBlock = hasViews.internalFindViewById(R.id.rl_reason_block);
        View view_btnSave = hasViews.internalFindViewById(R.id.btn_save);
        View view_learnMoreBlock = hasViews.internalFindViewById(R.id.rl_learn_more_block);
        View view_cityBlock = hasViews.internalFindViewById(R.id.rl_city_request_block);
        View view_countryBlock = hasViews.internalFindViewById(R.id.rl_country_request_block);
        // Views missing from the layout get no handler, so their clicks do nothing.
        if (view_reasonBlock!= null) {
            view_reasonBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    toggleExpanded();
                }

            }
            );
        }
        // The country and city edit texts receive click handlers, so tapping them requests a
        // picker list from the presenter.
        if (etCountry!= null) {
            etCountry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onCountryClick();
                }

            }
            );
        }
        if (etCity!= null) {
            etCity.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onCityClick();
                }

            }
            );
        }
        // Save collects the whole form through onSaveClick.
        if (view_btnSave!= null) {
            view_btnSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onSaveClick();
                }

            }
            );
        }
        // The learn-more, city and country blocks share one handler, so all three open the same
        // website.
        if (view_learnMoreBlock!= null) {
            view_learnMoreBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBlockClick();
                }

            }
            );
        }
        if (view_cityBlock!= null) {
            view_cityBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBlockClick();
                }

            }
            );
        }
        if (view_countryBlock!= null) {
            view_countryBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBlockClick();
                }

            }
            );
        }
        // Runs last, after every field and handler is in place.
        initPresenter();
    }

}
