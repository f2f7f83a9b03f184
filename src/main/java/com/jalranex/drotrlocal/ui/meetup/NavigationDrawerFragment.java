/*
 * Drawer menu showing the owner's name and language, with four tappable areas that forward to a
 * NavigationListener. onViewCreated and refresh each start two separate
 * DialogsRepository.loadOwnerDialog subscriptions, one for the language and flag and one for the
 * name. An owner record with a null name or null text is treated as missing: the device's default
 * locale and a name hint are shown instead. The listener comes only from newInstance and is
 * cleared in onDestroyView.
 */
package com.jalranex.drotrlocal.ui.meetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.helper.CommonHelper;
import com.jalranex.drotrlocal.helper.LabelHelper;
import com.jalranex.drotrlocal.logging.LanguageCatalog;

import java.util.Locale;

/**
 * Presentation-слой.
 * Отображает навигационное drawer-меню: имя + язык, ссылки на сайт, поддержку и приложение
 */
public class NavigationDrawerFragment extends Fragment {

    FrameLayout profileLayout;
    FrameLayout websiteLayout;
    FrameLayout supportLayout;
    ScrollView drawerScroll;
    TextView languageText;
    TextView nameText;
    ImageView flagIcon;
    ImageView appLogo;

    /**
     * Null unless set by newInstance; the click lambdas call it without a check.
     */
    private NavigationListener listener;

    /**
     * Every callback is called without a null check, so none may fire after onDestroyView() clears the
     * listener.
     */
    public interface NavigationListener {
        void onProfileClick();

        void onWebsiteClick();

        void onSupportClick();

        void onAppClick();
    }

    public static NavigationDrawerFragment newInstance(NavigationListener listener) {
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.jalranex.drotrlocal.R.layout.fragment_navigation_view_meetup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Hiding the scroll bar only affects how it looks; scrolling still works.
        drawerScroll.setVerticalScrollBarEnabled(false);
        refreshName();
        refreshLanguage();
        profileLayout.setOnClickListener(v -> listener.onProfileClick());
        websiteLayout.setOnClickListener(v -> listener.onWebsiteClick());
        supportLayout.setOnClickListener(v -> listener.onSupportClick());
        appLogo.setOnClickListener(v -> listener.onAppClick());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }

    /**
     * Starts both loads again so the drawer shows a changed owner record. The two loads update
     * different views, so their order does not matter.
     */
    public void refresh() {
        refreshLanguage();
        refreshName();
    }

    private void refreshLanguage() {
        // The subscription is not kept. The success path's null checks are what keep it off a view
        // that is already destroyed.
        DialogsRepository.instance().loadOwnerDialog()
                .subscribe(owner -> {
                            // Skip the update once the view is gone or the fragment is detached.
                            if ((getView() == null) || (getContext() == null)) {
                                return;
                            }
                            String lang;
                            // The owner's text holds a language code. LanguageCatalog maps it to a
                            // display name and a flag code, and the flag is loaded from the flag
                            // code.
                            if ((owner == null) || (owner.getSpeakerName() == null) || (owner.getText() == null)) {
                                LabelHelper.setFlag(getContext(), Locale.getDefault(), flagIcon);
                                // Falls back to the device locale, capitalized: a display language
                                // of "français" is shown as "Français".
                                lang = CommonHelper.capitalize(Locale.getDefault().getDisplayLanguage());
                            } else {
                                String code = owner.getText();
                                lang = LanguageCatalog.getInstance().getLanguageName(code);
                                String iso = LanguageCatalog.getFlagCode(code);
                                LabelHelper.loadFlag(getContext(), iso, flagIcon);
                            }
                            languageText.setText(lang);
                        },
                        throwable -> {
                            // The error path shows the same default-locale flag and language as
                            // the missing-owner case.
                            LabelHelper.setFlag(getContext(), Locale.getDefault(), flagIcon);
                            languageText.setText(CommonHelper.capitalize(Locale.getDefault().getDisplayLanguage()));
                            throwable.printStackTrace();
                        });
    }

    private void refreshName() {
        DialogsRepository.instance().loadOwnerDialog()
                .subscribe(owner -> {
                            // Skip the update once the view is gone or the fragment is detached.
                            if ((getView() == null) || (getContext() == null)) {
                                return;
                            }
                            // A missing owner sets only the hint, so the hint shows only while the
                            // name view has no text.
                            if ((owner == null) || (owner.getSpeakerName() == null) || (owner.getText() == null)) {
                                nameText.setHint(getString(com.jalranex.drotrlocal.R.string.your_name_hint));
                            } else {
                                nameText.setText(owner.getSpeakerName());
                            }
                        },
                        throwable -> {
                            nameText.setHint(getString(com.jalranex.drotrlocal.R.string.your_name_hint));
                            throwable.printStackTrace();
                        });
    }

    private void bindViews(View view) {
        profileLayout = view.findViewById(com.jalranex.drotrlocal.R.id.fl_drawer_profile);
        websiteLayout = view.findViewById(com.jalranex.drotrlocal.R.id.ui_website);
        supportLayout = view.findViewById(com.jalranex.drotrlocal.R.id.ui_support);
        appLogo      = view.findViewById(com.jalranex.drotrlocal.R.id.ivDrotrApp);
        drawerScroll = view.findViewById(com.jalranex.drotrlocal.R.id.sw_drawer_navigation);
        languageText = view.findViewById(com.jalranex.drotrlocal.R.id.tv_language);
        nameText     = view.findViewById(com.jalranex.drotrlocal.R.id.tv_name);
        flagIcon     = view.findViewById(com.jalranex.drotrlocal.R.id.iv_flag_language);
    }
}
