/*
 * Drives a navigation drawer screen: it shows the current user's name, avatar and email or phone,
 * mirrors the do-not-disturb and auto-reply settings in two icons, and turns taps on its entries
 * into analytics events plus activity launches, a share chooser or an email chooser. newInstance
 * returns the DrawerFragmentImpl subclass, whose view callback calls refreshProfile once the
 * layout exists, and refreshProfile runs again on each AccountUpdated event. Event-bus
 * registration spans onCreate to onDestroy, longer than the views live, so both subscribers check
 * getView() first. loadUser stores the login that avatar loading and the profile and settings
 * launches read later.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.SeekListener;
import com.jalranex.droidtranslator.data.account.UserRepository;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.drawer.AccountUpdated;
import com.jalranex.droidtranslator.model.events.internal.AutoReplyStateChanged;
import com.jalranex.droidtranslator.model.events.other.RecommendApp;
import com.jalranex.droidtranslator.presentation.ui.activities.AutoReplyActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.MyProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.SettingsActivity;
import com.jalranex.droidtranslator.session.AppSettings;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.drotrlocal.ui.activity.DialogsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("deprecation")
public class DrawerFragment extends Fragment {

    /**
     * A public no-argument constructor is needed because the framework re-creates fragments by
     * reflection after a configuration change or process restart.
     */
    public DrawerFragment() {
    }

/**
 * Set only when the attached context implements SeekListener and null otherwise, so every use is
 * null-checked.
 */
private SeekListener host = null;
    /**
     * The only recipient put into the email intent by sendEmail.
     */
    private static String supportEmail = "support@company.example";

    // Views are bound by DrawerFragmentImpl
    TextView nameView;

    SlidingUpPanelLayout slidingLayout;

    /**
     * Kept so setupSlidingPanel can remove it before adding a new one; without that, each refresh
     * would stack another listener.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;

    /**
     * Its Y position is reported to host on every slide step.
     */
    View slidingContent;

    /**
     * Fades from fully opaque to transparent as the panel opens.
     */
    View hotFeaturesContainer;

    TextView emailView;

    ImageView avatarView;

    ImageView autoReplyIcon;

    /**
     * The subclass binds this to clearAppData, but refreshProfile hides it on every refresh.
     */
    View logoutContainer;

    View headerDivider;

    /**
     * Taken in onCreate; refreshProfile reads the notify and auto-reply flags from it.
     */
    private AppSettings appSettings;
    /**
     * Intent extra key for the login passed to MyProfileActivity and SettingsActivity.
     */
    public static final String EXTRA_CONTACT_LOGIN = "com.jalranex.droidtranslator.login";

    /**
     * Filled by loadUser and null until refreshProfile has run once, so a profile or settings
     * launch before that passes null.
     */
    private String login;

    /**
     * Header divider alpha when the panel is collapsed (offset 0); it falls linearly to 0 at full
     * expansion.
     */
    private static final float maskAlpha = 0.12f;

    /**
     * Returns the DrawerFragmentImpl subclass with an empty argument bundle; a plain
     * DrawerFragment would never have its views bound or refreshProfile called.
     */
    public static DrawerFragment newInstance() {
        Bundle args = new Bundle();
        DrawerFragment fragment = new DrawerFragmentImpl();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hooks to the activity only if it implements SeekListener, and tells it onDone right
        // away, before any view exists.
        if (context instanceof SeekListener) {
            host = (SeekListener) context;
            host.onDone();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessageStateChanged(AccountUpdated event) {
        // Events can arrive after onDestroyView while the fragment is still registered, and
        // refreshProfile dereferences view fields, so it returns early when there is no view.
        if (getView() == null) return;
        refreshProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration here is paired with the unregister in onDestroy(). Both subscribers run on the main
        // thread because they touch views.
        EventBus.getDefault().register(this);
        appSettings = AppSettings.getInstance();
    }

    /**
     * Reloads the user and rebinds every profile view. It must only run while the view exists,
     * because it calls getView() without a null check.
     */
    void refreshProfile() {
        User currentUser = loadUser();


        // Panel setup comes first, so host receives its initial offset on each refresh.
        setupSlidingPanel();
        bindAvatar(currentUser);

        nameView.setText(currentUser.getName());
        // Also saves the displayed name to preferences, so the stored name follows the
        // repository's user.
        AppPreferences.setUserName(getContext(), currentUser.getName());

        String email = AppPreferences.getUserEmail();
        // Shows the email unless it is null or empty; in that case the phone number is shown
        // instead, even if that is null too.
        if (email != null && !email.equals("")) {
            emailView.setText(email);
        } else {
            String phone = AppPreferences.getUserPhone();
            emailView.setText(phone);
        }


        // Hidden on every refresh, so the logout entry does not stay visible after the first bind.
        logoutContainer.setVisibility(View.GONE);


        boolean state = appSettings.isNotifyEnabled();

        ImageView notDisturbIcon = (ImageView) getView().findViewById(R.id.not_disturb_icon);
        // Notifications enabled gives the outlined circle, and disabled (do not disturb on) gives
        // the solid circle. toggleDoNotDisturb repeats this mapping, so change both together.
        notDisturbIcon.setImageResource(state ? R.drawable.notification_wihte_36x36 : R.drawable.do_not_disturb_blue);

        getView().findViewById(R.id.not_disturb_icon).setBackgroundResource(state ? R.drawable.bg_not_disturb_circle : R.drawable.bg_not_disturb_solid_circle);

        // Auto-reply counts as on when either message or call auto-reply is set.
        boolean state1 = appSettings.isAutoReplyMessages() || appSettings.isAutoReplyCalls();
        setAutoReplyState(state1);

        // setOnClickListener replaces any earlier listener, so repeated refreshes leave a single
        // handler.
        getView().findViewById(R.id.meetup_container).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), DialogsActivity.class);
            startActivity(intent);
        });
    }

    private void setupSlidingPanel() {
        // Removing the previous listener first keeps exactly one installed across repeated
        // refreshes; on the first run panelSlideListener is still null.
        slidingLayout.removePanelSlideListener(panelSlideListener);
        panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Both alphas fall linearly with slideOffset: at 0.5 the divider is 0.12 × 0.5 =
                // 0.06 and the features block is 0.5.
                headerDivider.setAlpha(maskAlpha * (1 - slideOffset));
                hotFeaturesContainer.setAlpha(1 - slideOffset);
                if (host != null)
                    host.onChange(slidingContent.getY());
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        };
        slidingLayout.addPanelSlideListener(panelSlideListener);

        // Panel height is the screen height minus 230 dp. For example, a 1920 px screen at density
        // 3 gives 1920 − 690 = 1230 px.
        float heightOfMask = getResources().getDisplayMetrics().heightPixels;
        float offsetHeight = com.github.lzyzsd.circleprogress.Utils.dp2px(getResources(), 230);
        slidingLayout.setPanelHeight((int) (heightOfMask - offsetHeight));

        // Host first gets half of the 230 dp offset (345 px in that example), not a measured Y.
        if (host != null)
            host.onChange(offsetHeight / 2);
    }

    /**
     * Active auto-reply gets the solid circle. This is the opposite pairing from the notify flag,
     * where the solid circle marks notifications turned off. It is public so the event handler and
     * callers can flip the icon without a full refresh.
     */
    public void setAutoReplyState(boolean state) {
        autoReplyIcon.setImageResource(state ? R.drawable.ic_auto_reply : R.drawable.ic_auto_reply_white);
        autoReplyIcon.setBackgroundResource(state ? R.drawable.bg_not_disturb_solid_circle : R.drawable.bg_not_disturb_circle);
    }

    void openSettings() {
        AnalyticsTracker.getInstance().sendEvent("other", "Settings", "DrawerFragment");

        startSettingsActivity();
    }

    void writeUs() {
        AnalyticsTracker.getInstance().sendEvent("other", "Write us", "DrawerFragment");

        // sendEmail runs 300 ms later on the main looper, not inside the click itself.
        Runnable runnable = this::sendEmail;
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 300);
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        Intent i = Intent.createChooser(emailIntent, "Send mail using...");
        // The chooser starts only if some activity can handle it; otherwise the tap does nothing
        // visible.
        if (i.resolveActivity(getActivity().getPackageManager()) != null)
            startActivity(i);
    }

    void openProfile() {
        Runnable runnable = this::startProfileActivity;
        // A Handler built without a looper binds to the calling thread's looper, here the main
        // thread of the click, and runs the launch 250 ms later.
        new Handler().postDelayed(runnable, 250);

    }

    private void startProfileActivity() {
        Intent intent = new Intent(getContext(), MyProfileActivity.class);
        intent.putExtra(EXTRA_CONTACT_LOGIN, login);
        startActivity(intent);
    }

    void openWebsite() {
        AnalyticsTracker.getInstance().sendEvent("other", "Visit our website", "DrawerFragment");

        Uri uri = Uri.parse("http://www.company.example/?utm_source=DROTR_APP&utm_content=share");
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(launchBrowser);
    }


    void clearAppData() {

        ActivityManager am = (ActivityManager) DROTRApp.getAppContext().
                getSystemService(Context.ACTIVITY_SERVICE);
        // clearApplicationUserData wipes all of this app's local data and the platform then stops
        // the app; here it is wired only to the logout entry.
        am.clearApplicationUserData();

    }

    void shareApp() {
        AnalyticsTracker.getInstance().sendEvent("other", "Share", "DrawerFragment");
        shareRecommendation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAutoReplyStateChanged(AutoReplyStateChanged event) {
        // Uses the same main-thread and view guard as the account handler, but changes only the
        // auto-reply icon, from the event's flag.
        if (getView() == null) return;
        setAutoReplyState(event.isActive());
    }

    void toggleDoNotDisturb() {
        AnalyticsTracker.getInstance().sendEvent("other", "DonotdisturbDrawerFragment", "DrawerFragment");

        // The new state is the opposite of the stored notify flag. The icon is updated first and
        // the flag saved last; for example, stored true gives false, which shows the
        // do-not-disturb icon on the solid circle and then disables notify.
        boolean state = !AppSettings.getInstance().isNotifyEnabled();

        ImageView notDisturbIcon = (ImageView) getView().findViewById(R.id.not_disturb_icon);
        notDisturbIcon.setImageResource(state ? R.drawable.notification_wihte_36x36 : R.drawable.do_not_disturb_blue);

        getView().findViewById(R.id.not_disturb_icon).setBackgroundResource(state ? R.drawable.bg_not_disturb_circle : R.drawable.bg_not_disturb_solid_circle);

        AppSettings.getInstance().setNotifyEnabled(state);
    }


    void openAutoReply() {
        AnalyticsTracker.getInstance().sendEvent("other", "Autoreply", "DrawerFragment");

        AutoReplyActivity.startAutoReply(getContext());
    }

    private User loadUser() {
        // Side effect: stores the current login from preferences in the field that bindAvatar and
        // the launch methods read. The User itself comes from the repository singleton.
        login = AppPreferences.getCurrentUser(getContext());
        User currentUser = UserRepository.INSTANCE.getCurrentUser();
        return currentUser;
    }


    private void bindAvatar(User user) {
        // The avatar is looked up by the stored login, so loadUser must run first.
        ImageLoader.getInstance().loadUserAvatar(login, avatarView);
    }


    private void startSettingsActivity() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        intent.putExtra(EXTRA_CONTACT_LOGIN, login);

        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void shareRecommendation() {
        // Posts RecommendApp on the bus before the chooser opens, so subscribers hear of each
        // share attempt. It then offers a plain-text subject and body from string resources, with
        // an empty chooser title.
        EventBus.getDefault().post(new RecommendApp());

        final Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.recommend_subject));
        share.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.recommend_body));
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, ""));
    }
}
