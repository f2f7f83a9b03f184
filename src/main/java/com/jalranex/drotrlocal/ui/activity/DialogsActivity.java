/*
 * Hosts the main conversations screen: a list fragment in the content area, a navigation drawer, a
 * search bar and a multi-select delete bar, plus the screens pushed on top for guest setup, audio
 * settings and profile editing. Control flows through a ConversationContract presenter, which
 * calls back into the ConversationView methods here to push fragments, and through EventBus events
 * received only between onStart and onStop. The drawerOpen flag does not mean the side drawer is
 * open: it puts the toolbar toggle in back-arrow mode for pushed screens. Back-stack depth decides
 * how back presses reset the title and search icon.
 */
package com.jalranex.drotrlocal.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.adapter.ConversationAdapter;
import com.jalranex.drotrlocal.logging.AnalyticsEvent;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.model.events.MessageChangedProfile;
import com.jalranex.drotrlocal.model.events.MessageCreateDialog;
import com.jalranex.drotrlocal.conversation.ConversationContract;
import com.jalranex.drotrlocal.conversation.ConversationSetupPresenter;
import com.jalranex.drotrlocal.view.conversation.ConversationView;
import com.jalranex.drotrlocal.ui.meetup.AudioSettingsMeetupFragment;
import com.jalranex.drotrlocal.ui.meetup.DialogListFragment;
import com.jalranex.drotrlocal.ui.meetup.GuestNameDialog;
import com.jalranex.drotrlocal.ui.meetup.NavigationDrawerFragment;
import com.jalranex.drotrlocal.ui.meetup.ProfileEditFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Layout views are looked up in bindViews, which onCreate runs first because every later setup
 * step reads these fields.
 */
public class DialogsActivity extends BaseActivity implements ConversationView {

    DrawerLayout drawerLayout;
    FrameLayout bottomContainer;
    TextView deleteText;
    TextView rightActionText;
    EditText searchEdit;
    ImageView searchCross;
    FrameLayout searchContainer;
    /**
     * True while a pushed screen is shown; the toolbar navigation button then acts as back instead
     * of opening the drawer.
     */
    protected boolean drawerOpen = false;
    private ConversationContract presenter;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Whether the search field replaces the title; flipped only by setSearchMode.
     */
    private boolean searchMode;
    private AnimatedVectorDrawableCompat avdCrossToSearch;
    private AnimatedVectorDrawableCompat avdSearchToCross;

    /**
     * Drawer menu callbacks. Each one except support first posts an analytics event; the app item
     * finishes this activity.
     */
    private NavigationDrawerFragment.NavigationListener menuListener = new NavigationDrawerFragment.NavigationListener() {
        @Override
        public void onProfileClick() {
            EventBus.getDefault().post(new AnalyticsEvent("Profile Meetup", "ProfileUser", "MainMenuMeetup"));
            presenter.showOwnerNameDialog();
        }

        @Override
        public void onWebsiteClick() {
            EventBus.getDefault().post(new AnalyticsEvent("Profile Meetup", "Visit our website with Meetup", "MainMenuMeetup"));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.app-site.example/?utm_source=DROTR_APP_Meetup_Android&utm_content=visit"));
            startActivity(browserIntent);
        }

        @Override
        public void onSupportClick() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
            Intent chooser = Intent.createChooser(intent, "Send mail using...");
            // The chooser is started only if some activity can take the mail intent, so a device
            // with no mail app does nothing rather than crash.
            if (chooser.resolveActivity(getPackageManager()) != null) {
                startActivity(chooser);
            }
        }

        @Override
        public void onAppClick() {
            EventBus.getDefault().post(new AnalyticsEvent("Profile Meetup", "Choose DROTR EBM", "MainMenuMeetup"));
            finish();
        }
    };

    /**
     * Confirm handler for deletion: takes the selected conversations from the list fragment, or an
     * empty list when another fragment is in the container, hands them to the presenter and then
     * leaves selection mode.
     */
    private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            List<ConversationWrapper> list = new ArrayList<>();
            Fragment dialogListFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (dialogListFragment instanceof DialogListFragment) {
                list = ((DialogListFragment) dialogListFragment).getSelectedConversations();
            }
            presenter.saveConversations(list);
            setListMode(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound, then the drawer and toggle are set up, then the list
        // becomes the first back-stack entry. The presenter is created last; the list callbacks
        // read it only when they fire.
        super.onCreate(savedInstanceState);
        bindViews();

        setToolbarTitle(getString(R.string.dialogs));
        showInternetRequiredDialog();

        addConversationsFragment();

        bindListeners();

        presenter = new ConversationSetupPresenter(this, PreferenceManager.getDefaultSharedPreferences(this));

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_dialogs_meetup;
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        // Back-stack depth picks the reset. Depth 1 is only the conversation list, so back closes
        // the activity. Depth 2 means one pushed screen, so the toggle returns to the hamburger
        // icon and the list title and search icon come back. Depth 3 returns to the guest-settings
        // screen beneath, so its title is restored.
        switch (getSupportFragmentManager().getBackStackEntryCount()) {
            case 1:
                finish();
                break;
            case 2:
                setDrawerOpen(false);
                setToolbarTitle(getString(R.string.dialogs));
                setSearchIconVisible(true);
                super.onBackPressed();
                break;
            case 3:
                setToolbarTitle(getString(R.string.title_guest_settings));
                super.onBackPressed();
                break;
            default:
                super.onBackPressed();
                break;
        }

    }

    /**
     * Method for Drawer
     */
    private void showInternetRequiredDialog() {

        // Despite the method name, this builds the drawer toggle, wires the toolbar button and
        // places the navigation fragment in the left drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                EventBus.getDefault().post(new AnalyticsEvent("Meetup", "Choose Main Menu", "MeetupDROTR"));
                super.onDrawerOpened(drawerView);
            }


            // super is not called, and dragging the drawer moves the toggle icon. After a close in
            // back-arrow mode, the arrow is put back with a zero-length animation.
            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerOpen) {
                    animateDrawer(true, false);
                }
            }
        };

        // Three cases: an open drawer is closed, back-arrow mode acts as back, and otherwise the
        // keyboard is hidden before the drawer opens.
        toolbar.setNavigationOnClickListener(view -> {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else if (drawerOpen) {
                onBackPressed();
            } else {
                hideKeyboard();
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The state-loss-tolerant commit lets the drawer fragment be placed even if state was
        // already saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.left_drawer, NavigationDrawerFragment.newInstance(menuListener))
                .commitAllowingStateLoss();
    }

    private void addConversationsFragment() {
        setSearchIconVisible(true);
        // Starting a long-press selection switches the activity to list mode; a plain click goes
        // to the presenter.
        DialogListFragment fragment = DialogListFragment.newInstance(new ConversationAdapter.ConversationClickListener() {
            @Override
            public void onSelectionStarted() {
                setListMode(true);
            }

            @Override
            public void onConversationClick(ConversationWrapper obj) {
                presenter.onConversationSelected(obj);
            }
        });
        String tag = fragment.getClass().getName();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // No enter animation is used, so the list appears at once on first load.
        ft.setCustomAnimations(0, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.fragment_container, fragment, tag);

        // Adding the list to the back stack makes it entry 1, which onBackPressed treats as the
        // root.
        ft.addToBackStack(tag);
        ft.commit();

    }

    /**
     * Leaves search and selection modes and hides the search icon before pushing a screen. The
     * class name is the tag, so each fragment type sits on the stack at most once.
     */
    private void showFragment(Fragment fragment) {
        if (searchMode) setSearchMode(false);
        setListMode(false);
        setSearchIconVisible(false);
        FragmentManager fm = getSupportFragmentManager();
        String tag = fragment.getClass().getName();
        // Nothing to do when the fragment is already on the back stack or attached
        if (fm.popBackStackImmediate(tag, 0) ||
                fm.findFragmentByTag(tag) != null) return;
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right,
                R.anim.slide_out_left);
        ft.replace(R.id.fragment_container, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    private void updateSearchIcon() {
        // On API 21 and later, an animated drawable plays toward the new state (search to cross
        // when entering search). Older versions show a static close or search icon. create may
        // return null, so start is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            avdCrossToSearch = AnimatedVectorDrawableCompat.create(this, R.drawable.avd_cross_to_search);
            avdSearchToCross = AnimatedVectorDrawableCompat.create(this, R.drawable.avd_search_to_cross);
            AnimatedVectorDrawableCompat drawable = searchMode
                    ? AnimatedVectorDrawableCompat.create(this, R.drawable.avd_search_to_cross)
                    : AnimatedVectorDrawableCompat.create(this, R.drawable.avd_cross_to_search);
            searchCross.setImageDrawable(drawable);
            if (drawable != null) {
                drawable.start();
            }
        } else {
            searchCross.setImageDrawable(searchMode ? getResources().getDrawable(R.drawable.ic_close_meetup) :
                    getResources().getDrawable(R.drawable.ic_search_meetup));
        }
    }

    private void setSearchIconVisible(boolean visible) {
        // The search container is always hidden here, so callers that leave list mode during a
        // search must show it again.
        searchContainer.setVisibility(View.GONE);
        searchCross.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSearchMode(boolean searchOn) {
        // An analytics event is posted on every toggle, both on and off.
        EventBus.getDefault().post(new AnalyticsEvent("Meetup", "Search Meetup", "MeetupDROTR"));
        setListMode(false);
        // Clearing the text fires afterTextChanged, which calls filterConversations with an empty
        // query and so removes any filter before the mode changes.
        searchEdit.setText("");
        searchMode = searchOn;
        updateSearchIcon();
        titleView.setVisibility(searchOn ? View.GONE : View.VISIBLE);
        searchContainer.setVisibility(searchOn ? View.VISIBLE : View.GONE);
        if (!searchOn) {
            hideKeyboard();
        } else {
            showKeyboard(searchEdit);
        }
    }

    private void bindListeners() {
        searchCross.setOnClickListener(view -> {
            setSearchMode(!searchMode);
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs on every edit, including the programmatic clear in setSearchMode.
                filterConversations(s.toString());

            }
        });
        deleteText.setOnClickListener(view -> {
            showConfirmDialog(R.string.delete, R.string.deleteConfirmMessage, deleteListener, null);
        });
        rightActionText.setOnClickListener(view -> {
            setListMode(false);
        });
    }

    /**
     * Only applies when the list fragment is in the container; on any other screen the query is
     * ignored.
     */
    private void filterConversations(String query) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof DialogListFragment) {
            DialogListFragment dialogListFragment = (DialogListFragment) fragment;
            dialogListFragment.applySearch(query);

        }
    }

    /**
     * List mode is the multi-select state: the bottom delete bar and right action text show and
     * the search icon hides. Entering clears the fragment's selection; leaving exits selection
     * mode.
     */
    private void setListMode(boolean isListMode) {
        setSearchIconVisible(!isListMode);
        // Undoes the unconditional hide in setSearchIconVisible so an active search stays visible.
        if (!isListMode && searchMode) searchContainer.setVisibility(View.VISIBLE);
        rightActionText.setVisibility(isListMode ? View.VISIBLE : View.GONE);
        bottomContainer.setVisibility(isListMode ? View.VISIBLE : View.GONE);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof DialogListFragment) {
            DialogListFragment dialogListFragment = (DialogListFragment) fragment;
            if (!isListMode) {
                dialogListFragment.exitSelectionMode();
            } else {
                dialogListFragment.clearSelection();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileChanged(MessageChangedProfile event) {
        // The back press pops the profile screen first; then the drawer fragment refreshes so its
        // header shows the new profile.
        onBackPressed();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        if (fragment instanceof NavigationDrawerFragment) {
            ((NavigationDrawerFragment) fragment).refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateDialog(MessageCreateDialog event) {
        // Fired for the add-guest event; the presenter drives the guest setup screens from here.
        EventBus.getDefault().post(new AnalyticsEvent("Meetup", "Add Guest", "MeetupDROTR"));
        presenter.startGuestSetup();
    }

    @Override
    public void showAudioSettings(AudioSettingsMeetupFragment.OnAudioSettingsListener listener) {
        EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Set name guest", "SettingsGuestMeetup"));
        EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Set language guest", "SettingsGuestMeetup"));
        EventBus.getDefault().post(new AnalyticsEvent("Settings Meetup", "Next step meetup", "SettingsGuestMeetup"));
        setToolbarTitle(getString(R.string.audio_screen_title));
        // Switches the toggle to the back arrow with no animation, since this screen follows the
        // guest-name screen, which already animated it.
        animateDrawer(true, false);
        setSearchIconVisible(false);
        hideKeyboard();
        showFragment(AudioSettingsMeetupFragment.newInstance(listener));
    }

    @Override
    public void showGuestNameDialog(GuestNameDialog.GuestNameCallback callback) {
        setToolbarTitle(getString(R.string.title_guest_settings));
        setDrawerOpen(true);
        showFragment(GuestNameDialog.newInstance(callback));
    }

    @Override
    public void showProfileEdit(ProfileEditFragment.OnProfileSavedListener listener) {
        // Closes the drawer without animation so it does not slide over the profile screen as it
        // is pushed.
        drawerLayout.closeDrawer(Gravity.START, false);
        setDrawerOpen(true);
        setToolbarTitle(getString(R.string.title_profile));
        showFragment(ProfileEditFragment.newInstance(listener));
    }

    /**
     * Opens the conversation screen in guest-priority mode, passing the presenter's room id under
     * the string keys the target reads.
     */
    @Override
    protected void startConversationActivity2() {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("ConversationModeKey", PriorityMode.GUEST_PRIORITY);
        intent.putExtra("RoomIdKey", presenter.getRoomId());
        startActivity(intent);
    }

    @Override
    public void openConversation() {
        // Opening a conversation goes through the base activity's audio permission check.
        checkAudioPermissions();
    }

    protected void setDrawerOpen(boolean drawerOpen) {
        animateDrawer(drawerOpen, true);
    }

    /**
     * Sets the back-arrow flag and drives the toggle icon through slide offsets from 0 to 1
     * (hamburger to arrow) or 1 to 0. A duration of 0 makes the change immediate, 400 ms when
     * animated.
     */
    protected void animateDrawer(boolean drawerOpen, boolean animated) {
        this.drawerOpen = drawerOpen;
        final ValueAnimator anim = ValueAnimator.ofFloat(drawerOpen ? new float[]{0.0f, 1.0f} : new float[]{1.0f, 0.0f});
        anim.addUpdateListener(valueAnimator -> {
            float slideOffset = (Float) valueAnimator.getAnimatedValue();
            drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(animated ? 400 : 0);
        anim.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered checks keep EventBus from rejecting a second registration and from
        // failing to unregister, so events reach the subscribers only while the activity is
        // started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Plain launch intent for this activity; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DialogsActivity.class);
    }

    private void bindViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_meetup);
        bottomContainer = (FrameLayout) findViewById(R.id.ui_bottom);
        deleteText = (TextView) findViewById(R.id.tv_delete);
        rightActionText = (TextView) findViewById(R.id.tv_right_action);
        searchEdit = (EditText) findViewById(R.id.et_search);
        searchCross = (ImageView) findViewById(R.id.iv_search_cross);
        searchContainer = (FrameLayout) findViewById(R.id.fl_search_container);
    }
}
