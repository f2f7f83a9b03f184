/*
 * Runs the screen for one WebRTC call, switching between an incoming-invitation layout, an
 * outgoing "calling" layout and the in-call layout, and passing user actions to a CallPresenter.
 * The static factories pack call parameters into intent extras. onCreate rebuilds a CallState from
 * those extras and attaches it to the presenter, which then drives the screen through the
 * DialogView callbacks such as showContactInfo, showStatus, setEnabledState and setVisible.
 * setVisible sets up both video renderers on an EGL context before presenter.initPeerConnection
 * runs, and showConfirm releases them. A 7-second timer, restarted by user touches, asks the
 * presenter to check the subtitle timeout, and setBlocked takes or releases a proximity wake lock.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.OnCompleteListener;
import com.jalranex.droidtranslator.callbacks.OnStartListener;
import com.jalranex.droidtranslator.enums.MessageDirection;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.callstate.CallState;
import com.jalranex.droidtranslator.presentation.mvp.call.presenter.CallPresenter;
import com.jalranex.droidtranslator.presentation.mvp.flags.DialogView;
import com.jalranex.droidtranslator.presentation.ui.adapters.BlockedViewPager;
import com.jalranex.droidtranslator.presentation.ui.adapters.CallPagerAdapter;
import com.jalranex.droidtranslator.presentation.ui.controls.CircleTransform;
import com.jalranex.droidtranslator.presentation.ui.controls.TouchDetectorView;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.NotificationHelper_;
import com.jalranex.droidtranslator.util.PermissionChecker;
import com.jalranex.droidtranslator.util.VisibilityAnimator;
import com.jalranex.droidtranslator.util.audio.SpeechRecognizer;
import com.jalranex.droidtranslator.xmpp.CallsManager;
import com.jalranex.droidtranslator.xmpp.CallsManager_;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class CallActivity extends FragmentActivity
        implements OnCompleteListener, OnStartListener, DialogView {

    private TextView connectionInProgressText;
    private View contactInfoInView;
    private ImageView avatarView;
    private ImageView internalMaskView;
    private ImageView externalMaskView;
    private ImageView minimizeButton;
    private ImageView rejectButton;
    private ImageView acceptInternalCircle;
    private ImageView acceptExternalCircle;
    private ImageView acceptAudioButton;
    private ImageView acceptVideoButton;
    private View switchCameraButton;
    private CircleImageView flagView;
    private CircleImageView flagViewIn;
    private TextView contactNameView;
    private TextView contactNameInView;
    private TextView timeView;
    private TextView timeViewIn;
    private CardView localRendererContainer;
    private FrameLayout remoteRendererContainer;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private CallPresenter presenter;
    /**
     * Peer id received through showError and reported with the visible flag in onResume; it stays
     * null until showError runs.
     */
    private String peerId;
    private PowerManager.WakeLock wakeLock;
    private TouchDetectorView touchDetector;
    private View rootView;
    private TabLayout tabLayout;
    private BlockedViewPager viewPager;
    private CallPagerAdapter pagerAdapter;
    /**
     * True when the camera enumerator reports more than one device; the switch-camera button is
     * shown only for video calls with this set.
     */
    private boolean canSwitchCamera = false;
    /**
     * EGL base created on demand in setVisible and used only when CallsManager has no shared EGL
     * context.
     */
    private EglBase localEglBase;
    /**
     * Set by the first tap on accept-audio, accept-video or reject; nothing in this class clears
     * it, so later taps on those buttons do nothing.
     */
    private final AtomicBoolean actionPending = new AtomicBoolean(false);

    private View invitationActionsContainer;
    private View mainActionsContainer;
    private View contactInfoView;

    /**
     * Duration and tick interval are both 7 seconds, so onFinish runs 7 seconds after the last
     * start(); showDefault and onUserAction restart it, and showRetry and onDestroy cancel it.
     */
    private CountDownTimer callTimeout = new CountDownTimer(7000L, 7000L) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Runs on the main thread after 7 seconds with no restart, for example with no touch
            // on the touch detector or pager.
            presenter.checkSubtitlesTimeout();
        }
    };

    /**
     * Builds the intent for an ongoing call and copies every media setting into extras; the state
     * extra is always InProcess, whatever the direction string says.
     */
    public static Intent createIntent(final Context context, final String login,
                                      final User contact,
                                      final boolean newTask, final String direction, final String peerId,
                                      final boolean isCameraActive, final String callType,
                                      final boolean enableSpeaker, final boolean isFullScreen,
                                      final boolean abilityToSpeak,
                                      final boolean isSynthesizerPaused, final boolean hold) {
        Intent callIntent = new Intent(context, CallActivity.class);

        Bundle extras = new Bundle();
        extras.putString("com.jalranex.droidtranslator.login", login);
        extras.putParcelable("com.jalranex.droidtranslator.contact", contact);
        extras.putString("com.jalranex.droidtranslator.direction", direction);
        extras.putString("com.jalranex.droidtranslator.peerId", peerId);
        extras.putBoolean("com.jalranex.droidtranslator.cameraEnabled", isCameraActive);
        extras.putString("com.jalranex.droidtranslator.type", callType);
        extras.putBoolean("com.jalranex.droidtranslator.micEnabled", abilityToSpeak);
        extras.putBoolean("com.jalranex.droidtranslator.synthesizerPaused", isSynthesizerPaused);
        extras.putBoolean("com.jalranex.droidtranslator.speakerEnabled", enableSpeaker);
        extras.putInt("com.jalranex.droidtranslator.state", MessageDirection.InProcess.getCode());
        extras.putBoolean("com.jalranex.droidtranslator.hold", hold);
        callIntent.putExtras(extras);
        // setFlags replaces any flags already on the intent with SINGLE_TOP and CLEAR_TOP, so an
        // existing CallActivity on the back stack is reused rather than stacked; when newTask is
        // false no flags are set.
        if (newTask) {
            callIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return callIntent;
    }

    /**
     * Incoming calls always start with the microphone on and no camera extra, and use the Incoming
     * state code.
     */
    public static Intent createIncomingIntent(Context context, String login, User contact, String peerId, String callType) {
        Intent intentIncoming = new Intent(context, CallActivity.class);
        Bundle extrasIncoming = new Bundle();

        extrasIncoming.putString("com.jalranex.droidtranslator.login", login);
        extrasIncoming.putParcelable("com.jalranex.droidtranslator.contact", contact);
        extrasIncoming.putString("com.jalranex.droidtranslator.direction", "incomming");
        extrasIncoming.putString("com.jalranex.droidtranslator.peerId", peerId);
        extrasIncoming.putBoolean("com.jalranex.droidtranslator.micEnabled", true);
        extrasIncoming.putInt("com.jalranex.droidtranslator.state", MessageDirection.Incoming.getCode());
        extrasIncoming.putString("com.jalranex.droidtranslator.type", callType);
        intentIncoming.putExtras(extrasIncoming);
        // NEW_TASK is added so this intent can be started from a context that is not an activity.
        intentIncoming.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intentIncoming;
    }

    /**
     * Outgoing calls get a fresh random UUID as peer id; callType must be non-null because equals
     * is called on it.
     */
    public static Intent createOutgoingIntent(Context context, String login, User contact, String callType) {
        Intent intentOutgoing = new Intent(context, CallActivity.class);
        Bundle extrasOutgoing = new Bundle();

        extrasOutgoing.putString("com.jalranex.droidtranslator.login", login);
        extrasOutgoing.putParcelable("com.jalranex.droidtranslator.contact", contact);
        extrasOutgoing.putString("com.jalranex.droidtranslator.direction", "outgoing");
        extrasOutgoing.putInt("com.jalranex.droidtranslator.state", MessageDirection.Outgoing.getCode());
        extrasOutgoing.putString("com.jalranex.droidtranslator.peerId", UUID.randomUUID().toString());
        extrasOutgoing.putString("com.jalranex.droidtranslator.type", callType);
        // The camera starts enabled only when callType is exactly "video-webrtc"; an audio type or
        // any other string gives false.
        extrasOutgoing.putBoolean("com.jalranex.droidtranslator.cameraEnabled", callType.equals("video-webrtc"));
        intentOutgoing.putExtras(extrasOutgoing);
        return intentOutgoing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static flag on CallsManager is raised before any other setup in this method.
        CallsManager.isCallActivityCreated = true;
        presenter = new CallPresenter(this, new SpeechRecognizer(this));
        // On KitKat and above the window draws behind the system bars, keeps the screen on and
        // shows over the lock screen so a call can be answered without unlocking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        DROTRApp drotrApp = (DROTRApp) getApplication();
        drotrApp.getTracker(DROTRApp.TrackerId.APP_TRACKER);
        setContentView(R.layout.call_activity);
        bindViews();
        // The enumerator only counts cameras here; two or more device names enable camera
        // switching.
        CameraEnumerator cameraEnumerator = new Camera1Enumerator(true);
        final String[] deviceNames = cameraEnumerator.getDeviceNames();
        canSwitchCamera = deviceNames.length > 1;

        // With no extras no CallState is attached, so the presenter gets no session from this
        // intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            CallState callState = CallState.restore(extras);
            presenter.attachSession(callState);
        }
        // A non-null saved state means the activity was recreated after onSaveInstanceState, and
        // that call is aborted; only a fresh start gives the presenter the notification helper as
        // its call dispatcher.
        if (savedInstanceState != null) {
            presenter.onCallAbort();
        } else {
            presenter.setCallDispatcher(NotificationHelper_.getInstance(getApplicationContext()));
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.root);
        touchDetector = (TouchDetectorView) findViewById(R.id.touch_detector);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (BlockedViewPager) findViewById(R.id.call_view_pager);

        localRendererContainer = (CardView) findViewById(R.id.local_renderer_container);
        remoteRendererContainer = (FrameLayout) findViewById(R.id.remote_renderer_container);

        rejectButton = (ImageView) findViewById(R.id.btn_call_reject);
        acceptAudioButton = (ImageView) findViewById(R.id.btn_accept_audio);
        acceptVideoButton = (ImageView) findViewById(R.id.btn_accept_video);
        flagView = (CircleImageView) findViewById(R.id.flag_view);
        flagViewIn = (CircleImageView) findViewById(R.id.flag_view_in);
        localRenderer = (SurfaceViewRenderer) findViewById(R.id.local_renderer);
        remoteRenderer = (SurfaceViewRenderer) findViewById(R.id.remote_renderer);

        minimizeButton = (ImageView) findViewById(R.id.btn_minimize);
        switchCameraButton = findViewById(R.id.btn_switch_camera);
        avatarView = (ImageView) findViewById(R.id.avatar_view);
        acceptInternalCircle = (ImageView) findViewById(R.id.accept_call_internal_circle);
        acceptExternalCircle = (ImageView) findViewById(R.id.accept_call_external_circle);
        contactNameView = (TextView) findViewById(R.id.contact_name);
        contactNameInView = (TextView) findViewById(R.id.contact_name_in);
        timeView = (TextView) findViewById(R.id.time_view);
        timeViewIn = (TextView) findViewById(R.id.time_view_in);
        internalMaskView = (ImageView) findViewById(R.id.internal_masc_iv);
        externalMaskView = (ImageView) findViewById(R.id.external_mask_iv);
        connectionInProgressText = (TextView) findViewById(R.id.connection_in_progress);
        contactInfoView = findViewById(R.id.contact_info);
        contactInfoInView = findViewById(R.id.contact_info_in);
        invitationActionsContainer = findViewById(R.id.invitation_actions_container);
        mainActionsContainer = findViewById(R.id.main_actions_container);

        // One LayoutParams object is shared by both action containers, so they get the same
        // full-size bounds and the same bottom margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // On devices with a navigation bar the buttons are raised by a dimension resource so the
        // bar does not cover them.
        if (AppUtils.hasNavigationBar(this)) {
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.call_bottom_margin_for_navigation_bar);
        } else {
            layoutParams.bottomMargin = 0;
        }
        mainActionsContainer.setLayoutParams(layoutParams);
        invitationActionsContainer.setLayoutParams(layoutParams);
        switchCameraButton.setOnClickListener(view -> {
            presenter.switchCamera();
        });
    }

    @Override
    public void showUser(User contact, String login) {
        if (contact == null) {
            finish();
        } else {
            pagerAdapter = new CallPagerAdapter(this, presenter, getSupportFragmentManager(), contact, login);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                // Page 0 is the subtitles page: selecting it sends an analytics event and tells
                // CallsManager that subtitles are shown, and any other page tells it they are not.
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (0 == tab.getPosition()) {
                        AnalyticsTracker.getInstance().sendEvent("call", "SubtitlesCall", "CallSlideFragment");
                    }
                    final CallsManager callsManager = CallsManager_.getInstance_(DROTRApp.getAppContext());
                    callsManager.changeSubtitlesShowed(0 == tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // The listener is added before setupWithViewPager, so it already sees the selections
            // made while the tabs are built.
            tabLayout.setupWithViewPager(viewPager);

            // Custom views are set for the first two tabs only; a missing tab returns null and is
            // skipped.
            for (int i = 0; i < 2; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (null != tab) {
                    tab.setCustomView(pagerAdapter.createTabView(i));
                }
            }
        }
    }

    @Override
    public void showContactInfo(String address, String name, final String countryFlag) {
        VisibilityAnimator.startRotation(false, externalMaskView, 1.5f);
        VisibilityAnimator.startRotation(false, internalMaskView, 2.5f);
        VisibilityAnimator.startPulse(acceptExternalCircle);
        VisibilityAnimator.startPulse(acceptInternalCircle);
        VisibilityAnimator.startPulse(acceptAudioButton);

        contactInfoView.setVisibility(View.INVISIBLE);
        contactNameView.setVisibility(View.INVISIBLE);
        minimizeButton.setVisibility(View.GONE);
        mainActionsContainer.setVisibility(View.GONE);

        contactInfoInView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.VISIBLE);
        contactNameInView.setVisibility(View.VISIBLE);
        invitationActionsContainer.setVisibility(View.VISIBLE);

        Picasso.get().load("file:///android_asset/flags/" + countryFlag + ".png").transform(new CircleTransform()).into(flagViewIn);
        // "hh:mm aa" gives a 12-hour clock time, for example 03:07 PM, in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

        timeViewIn.setText(dateFormat.format(new Date()));
        contactNameInView.setText(getString(R.string.incoming_call_call_from, name));

        // The three buttons share one listener, and it is attached only here, so the invitation
        // buttons do nothing before this method runs.
        acceptAudioButton.setOnClickListener(buttonClickListener);
        rejectButton.setOnClickListener(buttonClickListener);
        acceptVideoButton.setOnClickListener(buttonClickListener);

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showStatus(String address, final String countryFlag, final boolean videoCall) {
        VisibilityAnimator.startRotation(false, externalMaskView, 1.5f);
        VisibilityAnimator.startRotation(false, internalMaskView, 2.5f);

        contactInfoInView.setVisibility(View.GONE);
        contactNameInView.setVisibility(View.GONE);
        invitationActionsContainer.setVisibility(View.GONE);
        mainActionsContainer.setVisibility(View.VISIBLE);
        setLocalFullscreen();
        minimizeButton.setVisibility(View.GONE);
        contactInfoView.setVisibility(View.VISIBLE);

        contactNameView.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.VISIBLE);
        internalMaskView.setVisibility(View.VISIBLE);
        externalMaskView.setVisibility(View.VISIBLE);

        contactNameView.setTextSize(14);
        contactNameView.setText(getString(R.string.outgoing_screen_calling_to, address));

        Picasso.get().load("file:///android_asset/flags/" + countryFlag + ".png").transform(new CircleTransform()).into(flagView);

        timeView.setText("00:00");
        Handler handler = new Handler(Looper.getMainLooper());
        // setVisible, which sets up the renderers and the peer connection, is posted 500 ms later
        // on the main looper rather than run at once.
        handler.postDelayed(() -> setVisible(videoCall), 500);
    }

    /**
     * Makes the local preview fill its parent with no margin or shadow, as while dialing.
     */
    private void setLocalFullscreen() {
        RelativeLayout.LayoutParams localRendererParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        localRendererParam.setMargins(0, 0, 0, 0);
        localRendererContainer.setLayoutParams(localRendererParam);
        localRendererContainer.setCardElevation(0);
    }

    /**
     * Shrinks the local preview to a corner card sized by dimension resources, with a 3 dp
     * elevation so it sits above the remote video.
     */
    private void setLocalPictureInPicture() {
        RelativeLayout.LayoutParams localRendererParam = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.local_renderer_width),
                getResources().getDimensionPixelSize(R.dimen.local_renderer_height));
        int margin_left = getResources().getDimensionPixelSize(R.dimen.local_renderer_margin_left);
        int margin_top = getResources().getDimensionPixelSize(R.dimen.local_renderer_margin_top);
        localRendererParam.setMargins(margin_left, margin_top, 0, 0);
        localRendererContainer.setLayoutParams(localRendererParam);
        localRendererContainer.setCardElevation(AppUtils.dpToPx(3, this));
    }

    @Override
    public void dismiss() {
        contactNameInView.setVisibility(View.GONE);
        avatarView.setVisibility(View.GONE);
        internalMaskView.setVisibility(View.GONE);
        externalMaskView.setVisibility(View.GONE);
        invitationActionsContainer.setVisibility(View.GONE);
        contactInfoInView.setVisibility(View.GONE);

        remoteRendererContainer.setVisibility(View.VISIBLE);
        contactNameView.setVisibility(View.VISIBLE);
        minimizeButton.setVisibility(View.VISIBLE);
        mainActionsContainer.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showDialog(String contact, final String countryFlag, String address) {
        contactNameView.setTextSize(18);
        contactNameView.setText(contact);

        rootView.setOnClickListener(v -> presenter.resumeCall());
        touchDetector.setUserActionListener(this);
        viewPager.setUserActionListener(this);
        Picasso.get().load("file:///android_asset/flags/" + countryFlag + ".png").transform(new CircleTransform()).into(flagView);

        timeView.setText("00:00");

        if (minimizeButton.getVisibility() != View.VISIBLE) {
            minimizeButton.setVisibility(View.VISIBLE);
        }

        // Minimize goes through onBackPressed, which calls presenter.hangUp.
        minimizeButton.setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onComplete() {
        if (!viewPager.isPagingEnabled()) {
            viewPager.setPagingEnabled(true);
            ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0).setOnTouchListener((v, event) -> false);
        }
        CallsManager_.getInstance_(this).changeSubtitlesShowed(true);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (null != tab) {
            tab.select();
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            viewPager.setPagingEnabled(false);
            ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0).setOnTouchListener((v, event) -> true);
        }
        CallsManager_.getInstance_(this).changeSubtitlesShowed(false);
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (null != tab) {
            tab.select();
        }
    }

    @Override
    public void showEmpty() {
        hideAvatarAndMasks();
        VisibilityAnimator.fadeVisibility(remoteRendererContainer, View.VISIBLE);
        setLocalPictureInPicture();
    }

    @Override
    public void setEnabledState(final boolean videoCall, final boolean recording) {
        hideAvatarAndMasks();
        VisibilityAnimator.stopAnimation(acceptInternalCircle);
        VisibilityAnimator.stopAnimation(acceptExternalCircle);
        VisibilityAnimator.stopAnimation(acceptAudioButton);
        VisibilityAnimator.fadeVisibility(contactInfoInView, View.GONE);
        VisibilityAnimator.fadeVisibility(contactNameInView, View.GONE);
        VisibilityAnimator.fadeVisibility(invitationActionsContainer, View.GONE, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                VisibilityAnimator.fadeVisibility(contactNameView, View.VISIBLE);
                VisibilityAnimator.fadeVisibility(remoteRendererContainer, View.VISIBLE);
                if (videoCall) {
                    VisibilityAnimator.fadeVisibility(localRendererContainer, View.VISIBLE);
                    VisibilityAnimator.fadeVisibility(localRenderer, View.VISIBLE);
                    VisibilityAnimator.fadeVisibility(switchCameraButton, canSwitchCamera ? View.VISIBLE : View.GONE);
                }
                VisibilityAnimator.fadeVisibility(mainActionsContainer, View.VISIBLE);
                // While recording the subtitles tab stays locked through setRefreshing(true);
                // otherwise paging is enabled and onComplete selects the subtitles tab.
                if (recording) {
                    setRefreshing(true);
                } else {
                    viewPager.setPagingEnabled(true);
                    onComplete();
                }
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Running animations on the mask views are cancelled first, then the masks and avatar fade to
     * GONE.
     */
    private void hideAvatarAndMasks() {
        if (externalMaskView.getAnimation() != null) {
            externalMaskView.getAnimation().cancel();
        }
        if (internalMaskView.getAnimation() != null) {
            internalMaskView.getAnimation().cancel();
        }
        VisibilityAnimator.fadeVisibility(externalMaskView, View.GONE);
        VisibilityAnimator.fadeVisibility(internalMaskView, View.GONE);
        VisibilityAnimator.fadeVisibility(avatarView, View.GONE);
    }

    @Override
    public void showPhoto(String photoUri) {
        if (photoUri != null) {
            ImageLoader.getInstance().loadUserAvatar(photoUri, avatarView);
        } else {
            avatarView.setImageResource(R.drawable.login_circle_logo);
        }
    }

    @Override
    public void setBlocked(boolean isBlocked) {
        if (isBlocked) {
            // 32 is kept as the level when the reflective lookup below throws, because the
            // throwable is ignored.
            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
            try {
                PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
            } catch (Throwable ex) {
                //suppress
            }

            //obtain a proximity wake lock
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A new wake lock is created and stored on each true call; onDestroy calls
                // setBlocked(false) to release the stored one.
                wakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, getClass().getName());
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(600000L);
                }
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked) {
            contactInfoView.setVisibility(View.GONE);
            connectionInProgressText.setText("On hold...");
            connectionInProgressText.setVisibility(View.VISIBLE);
        } else {
            connectionInProgressText.setVisibility(View.GONE);
            connectionInProgressText.setText("Connection...");
        }
    }

    @Override
    public void setFavorite(boolean isFavorite) {
        localRendererContainer.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        localRenderer.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        switchCameraButton.setVisibility(isFavorite && canSwitchCamera ? View.VISIBLE : View.GONE);
    }

    /**
     * Both renderers crop to fill their views; local views are only made visible here and never
     * hidden.
     */
    private void layoutRenderers(boolean isVideoCall) {
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        if (isVideoCall) {
            localRendererContainer.setVisibility(View.VISIBLE);
            localRenderer.setVisibility(View.VISIBLE);
            switchCameraButton.setVisibility(canSwitchCamera ? View.VISIBLE : View.GONE);
        }

        localRenderer.requestLayout();
        remoteRenderer.requestLayout();
    }

    @Override
    public void setVisible(boolean isVideoCall) {
        boolean useSharedContext = false;
        EglBase.Context eglContext = null;
        if (CallsManager.eglContext == null) {
            if (localEglBase == null) {
                localEglBase = EglBase.create();
            }
            eglContext = localEglBase.getEglBaseContext();
        } else {
            useSharedContext = true;
            eglContext = CallsManager.eglContext;
        }
        try {
            // Renderers are released before init so a repeat call, for example after showConfirm,
            // starts from a clean state; an exception here is only printed, and the peer
            // connection is still set up below.
            localRenderer.release();
            remoteRenderer.release();
            remoteRenderer.init(eglContext, null);
            localRenderer.init(eglContext, null);
            remoteRenderer.setMirror(false);
            localRenderer.setMirror(false);
            // Keeps the local SurfaceView above the remote one in Z order so the corner preview
            // shows over the remote video.
            localRenderer.setZOrderMediaOverlay(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        layoutRenderers(isVideoCall);

        presenter.initPeerConnection(useSharedContext, localRenderer, remoteRenderer, eglContext);
    }

    @Override
    public void showEmptyList() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> presenter.stopVideo(), 700);
    }

    /**
     * Comes after setButtonsState, which has already brought the call views up to date.
     */
    @Override
    public void refresh() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        presenter.restoreState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        VisibilityAnimator.reset();
        presenter.onActivityDestroy();
        callTimeout.cancel();
        setBlocked(false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.setVisible(this, true, "CallActivity", peerId);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startService(new Intent(this, DrotrService_.class));
        presenter.refreshCallState();
    }

    /**
     * The permission request codes 1775 (audio) and 1776 (audio and camera) are handled in
     * onRequestPermissionsResult, which accepts or leaves the call.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_accept_audio:
                    if (!actionPending.get()) {
                        actionPending.set(true);
                        if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            presenter.acceptCall(false);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1775);
                        }
                    }
                    break;
                case R.id.btn_accept_video:
                    if (!actionPending.get()) {
                        actionPending.set(true);
                        if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO) && PermissionChecker.hasPermission(Manifest.permission.CAMERA)) {
                            presenter.acceptCall(true);
                        } else {
                            // The runtime request is made only on API 23 and above; on older
                            // versions no request is made and the call is not accepted from this
                            // tap.
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1776);
                            }
                        }
                    }
                    break;
                case R.id.btn_call_reject:
                    if (!actionPending.get()) {
                        actionPending.set(true);
                        presenter.rejectIncomingCall2();
                    }
                    break;
            }
        }
    };

    @Override
    public void setButtonsState(final boolean isRunning, final boolean isHold) {
        if (isRunning) {
            if (isHold) {
                contactInfoView.setVisibility(View.GONE);
                connectionInProgressText.setText("On hold...");
                connectionInProgressText.setVisibility(View.VISIBLE);
            } else {
                connectionInProgressText.setVisibility(View.GONE);
                connectionInProgressText.setText("Connection...");
                contactInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            contactInfoView.setVisibility(View.INVISIBLE);
            connectionInProgressText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        AppPreferences.setVisible(this, false, "CallActivity", null);
        presenter.onVideoToggle();
        super.onPause();
    }

    @Override
    public void showConfirm() {
        // The renderers are released here, so setVisible must run again before video can be
        // shown.
        if (localRendererContainer != null) {
            localRendererContainer.setVisibility(View.GONE);
        }
        if (localRenderer != null) {
            localRenderer.setVisibility(View.GONE);
            localRenderer.release();
        }
        if (null != remoteRenderer) {
            remoteRenderer.release();
        }
    }

    @Override
    public void showName(String s) {
        Toast.makeText(this, getResources().getString(R.string.subscriber) + " " + s + " "
                + getResources().getString(R.string.rejected_chat), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideLoading() {
        // Uses the application context, so the toast does not depend on this activity still being
        // alive.
        Toast.makeText(DROTRApp.getAppContext(), R.string.unchecked_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        presenter.hangUp();
    }

    @Override
    public void showSpinner() {
        super.onBackPressed();
    }

    @Override
    public void hideSpinner() {
        presenter.addRenderer(localRenderer);
    }

    @Override
    public void clearInput() {
        VisibilityAnimator.fadeVisibility(mainActionsContainer, View.VISIBLE);
    }

    @Override
    public void showRetry() {
        callTimeout.cancel();
        VisibilityAnimator.fadeVisibility(mainActionsContainer, View.GONE);
    }

    @Override
    public void showDefault() {
        callTimeout.cancel();
        callTimeout.start();
    }

    @Override
    public void showLoading() {
        if (!PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, R.string.no_permission_call, Toast.LENGTH_LONG).show();
            presenter.onCallAbort();
        }
    }

    @Override
    public void showError(String peerId) {
        this.peerId = peerId;
    }

    @Override
    public void showTitle(String title) {
        timeView.setText(title);
    }

    @Override
    public void onComplete2() {
        presenter.onStart();
        presenter.onCallStateChanged();
    }

    @Override
    public void onUserAction() {
        callTimeout.cancel();
        callTimeout.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes come back here. An empty result array, which is what a cancelled
        // request gives, is treated as a denial. grantResults[0], RECORD_AUDIO in both requests,
        // decides whether the call is accepted.
        if (requestCode == 1775 || requestCode == 1776) {
            if (grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.no_permission_call, Toast.LENGTH_LONG).show();
                // A denial goes through onBackPressed, so it hangs up the call instead of just
                // closing the screen.
                onBackPressed();
            } else {
                // Request code 1776 came from the video button, so it accepts with video when the
                // camera was granted too.
                presenter.acceptCall(requestCode == 1776 && grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
}
