/*
 * Drives a setup screen where two speakers, first the owner and then the guest, each enter a name,
 * a language and an audio output before a conversation starts. One set of controls is shared by
 * both speakers: the static isGuest flag says whose values are on screen, and refreshFields
 * reloads the controls from SharedPreferences whenever that flag flips. A numbered guide (step 1
 * to 6, kept under "SP_STEP") enables one control at a time, points an arrow at it, and moves
 * forward from the name focus listener, the language listener and the change-user button, until
 * its Done button sets step 7 and unlocks everything. Receivers and a preference listener rebuild
 * the audio spinner when headsets or Bluetooth devices change. The start button passes
 * record-audio permission and a connection check before startConversation writes both speakers to
 * DialogsRepository and opens ConversationActivity.
 */
package com.jalranex.drotrlocal.ui.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.logging.LanguageCatalog;
import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.logging.NetworkUtils;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.bluetooth.BluetoothUtils;
import com.jalranex.drotrlocal.service.AudioSwitcherService;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.Set;

/**
 * Activity to select languages for a new conversation
 */
public class ChooseLanguageActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Tag for logs
     */
    public static final String TAG = ChooseLanguageActivity.class.getSimpleName();

    /**
     * Request code passed to requestPermissions by requestStoragePermission;
     * onRequestPermissionsResult matches it and takes no further action.
     */
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 45;
    /**
     * Request code for RECORD_AUDIO from checkAudioPermissionAndStart; when granted,
     * onRequestPermissionsResult goes on to the connection check and startConversation.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 111;
    /**
     * Request code for the storage request made from the history menu item; when granted, the
     * result handler opens TalkHistoryActivity.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_FOR_HISTORY = 5;

    /**
     * If true - the Guest is currently being edited, otherwise the Owner.
     * Change user button lets user to switch between Owner and Guest.
     */
    private static boolean isGuest = true;

    private DrawerLayout drawerLayout;
    /**
     * Overlay inflated from layout_stepper_meetup on the first updateStepper layout pass and
     * reused after that; updateStepper detaches it and sets it to null once step passes 6.
     */
    private RelativeLayout stepperView;

    /**
     * Used only by populateSpeakerSpinner, to test whether a wired headset is on before it lists
     * the headset entry.
     */
    private AudioManager audioManager;

    private SharedPreferences prefs;

    /**
     * Set by serviceConnection; it is safe to call only while mServiceBound is true, which onStop
     * clears.
     */
    private AudioSwitcherService mService;

    /**
     * True if mService was bind
     */
    private boolean mServiceBound = false;

    /**
     * Edittext for user name
     */
    private EditText mNameEdit;
    /**
     * Spinner for the current speaker's language
     */
    private Spinner langSpinnerOwner;
    /**
     * Spinner for conversation mode
     */
    private Spinner mModeSpinner;
    /**
     * Spinner for audio output type
     */
    private Spinner mAudioOwnerSpinner;
    /**
     * Button used to switch users
     */
    private ImageView changeUserImage;
    /**
     * Button used to start conversation
     */
    private Button startButton;
    /**
     * Shows the entry from dialogmodes_array_desc that matches the selected conversation mode.
     */
    private TextView mModeDesc;
    /**
     * Shows the other speaker's name, filled in by loadNameLabel, so the user can see who is not
     * being edited.
     */
    private TextView mNameLabel;

    /**
     * Three exclusive noise-level choices; setNoiseLevel checks one of them and clears the other
     * two.
     */
    private CheckedTextView noisySilence;
    private CheckedTextView noisyMedium;
    private CheckedTextView noisyLoad;

    /**
     * Underlines under each noise choice; setNoiseLevel shows only the one under the checked
     * choice.
     */
    private View noisySilenceLine;
    private View noisyMediumLine;
    private View noisyLoadLine;

    private TextView noisyLevelDesc;

    /**
     * Bluetooth adapter used to check if Bluetooth is enabled
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Flag set when an activity started with request code 3 returns
     */
    private boolean returnedFromSettings;

    /**
     * Guided setup position: 1 to 3 cover the owner (name, language, change user), 4 to 6 cover
     * the guest (name, language, audio output), and 7 or more means setup is done. It is written
     * to "SP_STEP" by updateStepper and read back in onResume.
     */
    private int step;

    /**
     * Arrow currently drawn next to the control for this step; updateStepper removes the old one
     * before it adds a new one, so at most one is attached.
     */
    private ImageView arrowImage;

    /**
     * Settings change listener
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Registered in onResume and unregistered in onPause, so it runs only while the screen is
        // in the foreground.
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // "connected_devices_pref" is the device set that populateSpeakerSpinner reads, so any
            // change to it rebuilds the output list.
            if (key.equals("connected_devices_pref")) {
                resetSpeakerSpinner(mAudioOwnerSpinner);
            }
        }
    };
    /**
     * Listener for output device changes
     */
    private AdapterView.OnItemSelectedListener speakerSelectedListener = new AdapterView.OnItemSelectedListener() {
        // Stores the chosen output name under the key of the speaker now on screen, then asks a
        // bound service to reload the device settings so the change takes effect at once.
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String item = parent.getItemAtPosition(pos).toString();

            String speakerBuiltinName =
                    getResources().getStringArray(R.array.devices_array)[0];

            // The same spinner serves both speakers, so isGuest decides which preference key
            // receives the choice.
            if (isGuest) {
                prefs.edit().putString("speaker_guest_pref", item).apply();
                Logger.debug(TAG, "AUDIO DEVICE isGuestNow " + isGuest + "onItemSelected: item= " + item);
            } else {
                prefs.edit().putString("speaker_owner_pref", item).apply();
                Logger.debug(TAG, "AUDIO DEVICE isGuestNow " + isGuest + " onItemSelected: item= " + item);
            }

            // The binding is asynchronous and is dropped in onStop, so the service is used only
            // while bound; without a binding the choice is only saved.
            if (mServiceBound) {
                mService.loadDevicePreferences();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Receiver for headset events
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        // Registered only on API 21 and up (see onResume), and onPause unregisters it under the
        // same check.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // ACTION_HEADSET_PLUG reports 0 for unplugged and 1 for plugged in; -1 marks a
                    // missing extra and falls to the default branch. A plug or unplug changes
                    // whether the headset entry is listed, so both cases rebuild the spinner.
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            Logger.debug(TAG, "Headset is unplugged");
                            resetSpeakerSpinner(mAudioOwnerSpinner);
                            break;
                        case 1:
                            Logger.debug(TAG, "Headset is plugged in");
                            resetSpeakerSpinner(mAudioOwnerSpinner);
                            break;
                        default:
                            Logger.debug(TAG, "Unknown state of headset");
                    }
                }
            }
        }
    };
    /**
     * Receiver for bluetooth devices events
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any exception from the Bluetooth stack or from saving device names is caught and
            // printed so the receiver never crashes the activity.
            try {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only the settled ON and OFF states refresh the saved device names; the
                    // TURNING_ON and TURNING_OFF transitions are ignored.
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        BluetoothUtils.saveConnectedDeviceNames(getApplicationContext());
                    }
                }
                if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    int headsetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    // Only finished connects and disconnects are handled; CONNECTING and
                    // DISCONNECTING pass through without a refresh.
                    if (headsetState == BluetoothProfile.STATE_CONNECTED
                            || headsetState == BluetoothProfile.STATE_DISCONNECTED) {
                        BluetoothUtils.saveConnectedDeviceNames(getApplicationContext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps track of the audio switcher service binding
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Unwraps the binder into the service instance that speakerSelectedListener calls.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = AudioSwitcherService.fromBinder(service);

            mServiceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {

            // The platform calls this only when the service is lost unexpectedly; a normal unbind
            // does not call it, which is why onStop also clears the flag.
            mServiceBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrapper_activity_choose_language_meetup);

        // Starts the Crashlytics crash reporter through Fabric before the rest of the setup runs.
        Fabric.with(this, new Crashlytics());
        Logger.debug(TAG, " onCreate ChooseLanguageActivity");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_temp);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // The toggle drives the hamburger icon, and syncState makes the icon match the drawer's
        // current open or closed state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The two links sit in the navigation header view, not in the menu, so their clicks go to
        // onClick instead of onNavigationItemSelected.
        View navHeader = navigationView.getHeaderView(0);

        RelativeLayout visitGooglePlay = (RelativeLayout) navHeader.findViewById(R.id.nav_header_first_link);
        RelativeLayout visitSupportGroups = (RelativeLayout) navHeader.findViewById(R.id.nav_header_second_link);

        mNameEdit = (EditText) findViewById(R.id.choose_lang_activity_edittext_name);
        changeUserImage = (ImageView) findViewById(R.id.choose_lang_activity_image_change_user);
        mNameLabel = (TextView) findViewById(R.id.choose_lang_activity_little_name);

        startButton = (Button) findViewById(R.id.start_conversation);

        langSpinnerOwner = (Spinner) findViewById(R.id.spinner_lan_owner);

        mModeSpinner = (Spinner) findViewById(R.id.spinner_dialog_mode);
        mModeDesc = (TextView) findViewById(R.id.spinner_dialog_mode_desc);

        RelativeLayout noisySilenceRLayout = (RelativeLayout) findViewById(R.id.layout_noise_silence);
        RelativeLayout noisyMediumRLayout = (RelativeLayout) findViewById(R.id.layout_noise_medium);
        RelativeLayout noisyLoadRLayout = (RelativeLayout) findViewById(R.id.layout_noise_load);
        noisySilence = (CheckedTextView) findViewById(R.id.noise_silence);
        noisyMedium = (CheckedTextView) findViewById(R.id.noise_medium);
        noisyLoad = (CheckedTextView) findViewById(R.id.noise_load);

        // The noise labels are set in code as fixed English text, replacing whatever the layout
        // holds.
        noisySilence.setText("Quiet");
        noisyMedium.setText("Medium noise");
        noisyLoad.setText("Loud");

        noisySilenceLine = findViewById(R.id.noise_silence_line);
        noisyMediumLine = findViewById(R.id.noise_medium_line);
        noisyLoadLine = findViewById(R.id.noise_load_line);

        noisyLevelDesc = (TextView) findViewById(R.id.noise_level_desc);

        noisySilenceRLayout.setOnClickListener(this);
        noisyMediumRLayout.setOnClickListener(this);
        noisyLoadRLayout.setOnClickListener(this);

        mAudioOwnerSpinner = (Spinner) findViewById(R.id.audio_owner);

        mAudioOwnerSpinner.setOnItemSelectedListener(speakerSelectedListener);

        // The width is known only after layout, so a one-shot global-layout listener copies it
        // into the dropdown.
        final ViewTreeObserver viewTreeObserver = mAudioOwnerSpinner.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // match the dropdown width to the spinner width
                    mAudioOwnerSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The listener removes itself first, so later layout passes do not reset the
                    // width.
                    int width = mAudioOwnerSpinner.getWidth();
                    mAudioOwnerSpinner.setDropDownWidth(width);
                }

            });
        }


        // May be null on a device without Bluetooth; populateSpeakerSpinner checks for that before
        // it lists Bluetooth devices.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        changeUserImage.setOnClickListener(this);
        visitGooglePlay.setOnClickListener(this);
        visitSupportGroups.setOnClickListener(this);

        // The name and mode listeners are attached here once; language and speaker adapters are
        // rebuilt in onResume through refreshFields.
        setupNameListeners();
        setupDialogModeSpinner();
        startButton.setOnClickListener(this);

        // Asked on every creation; the result handler for this code stores nothing, so a refusal
        // only surfaces later when history is opened.
        requestStoragePermission();
    }

    /**
     * Shows the arrow and the stepper for the current setup step
     */
    private void updateStepper() {
        // The step is saved first, so onResume restores the same guide position after a restart.
        prefs.edit().putInt("SP_STEP", step).apply();
        // Removes the previous arrow so each call leaves at most one arrow in the layout.
        if (arrowImage != null) {
            ViewGroup vg = (ViewGroup) arrowImage.getParent();
            if (vg != null) {
                vg.removeView(arrowImage);
                arrowImage = null;
            }
        }

        // Picks the control the arrow points at: the name field for steps 1 and 4, the language
        // spinner for 2 and 5, the change-user button for 3 and the audio spinner for 6. Any other
        // step gives -1, which means no arrow.
        final int id;
        switch (step) {
            case 1:
            case 4:
                id = R.id.choose_lang_activity_edittext_name;
                break;
            case 2:
            case 5:
                id = R.id.spinner_lan_owner;
                break;
            case 3:
                id = R.id.choose_lang_activity_image_change_user;
                break;
            case 6:
                id = R.id.audio_owner;
                break;
            default:
                id = -1;
        }

        // Past step 6 the whole stepper overlay is detached and dropped, and nothing is drawn.
        if (step > 6 && stepperView != null) {
            ViewGroup vg = (ViewGroup) stepperView.getParent();
            vg.removeView(stepperView);
            stepperView = null;

            return;
        }

        // With no anchor there is nothing to place; for step 7 or more with no overlay left, this
        // is where the call ends.
        if (id == -1) return;
        arrowImage = new ImageView(this);
        arrowImage.setImageResource(R.drawable.drotr_show_arrow);

        // The arrow is a fixed 32 by 32 dp square, turned into pixels by dpToPx.
        final int h = dpToPx(32);
        final int w = dpToPx(32);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);

        // The arrow is placed in main_rl, and the stepper overlay starts at the divider below the
        // start button.
        final View anchor = findViewById(id);
        final View divider = findViewById(R.id.divider_below_start_dialog);
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.main_rl);
        //wait until the anchor has got it's bounds. Has the benefit of not having to estimate the view's sizes
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One-shot: the listener is removed at once, so later layouts do not add more
                // arrows.
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //get coordinates of the rootview to offset the anchor coordinates
                int[] pos = new int[2];
                // Window coordinates of the root layout are subtracted from the anchor's, which
                // turns them into margins relative to main_rl.
                rl.getLocationInWindow(pos);
                final int x2 = pos[0];
                final int y2 = pos[1];

                //get coordinates of the anchor relative to the rootview
                int[] location = new int[2];
                // Both positions come from getLocationInWindow, so their difference does not
                // depend on the status bar or toolbar height.
                anchor.getLocationInWindow(location);

                int x = 0, y = 0;

                // For step 3 the arrow is centered under the change-user button and turned -90
                // degrees to point up. Its top margin is the button's top plus the arrow height
                // plus 16 dp.
                if (step == 3) {
                    x = location[0] - x2 + (anchor.getWidth() - w) / 2;
                    y = location[1] - y2 + (h) + dpToPx(16);
                    arrowImage.setRotation(-90f);
                } else {
                    // Otherwise the arrow sits to the left of the anchor with a 16 dp gap and is
                    // centered on it vertically. Example: the anchor top is 400 px in the window,
                    // the root is at 80, the anchor is 48 px tall and the arrow is 64 px, so y =
                    // 400 - 80 + (48 - 64) / 2 = 312.
                    x = location[0] - x2  - w - dpToPx(16);
                    y = location[1] - y2 + (anchor.getHeight() - h) / 2;
                }
                //add arrow
                params.setMargins(x,
                        y,
                        0, 0);
                // The left and top margins in params place the arrow, since RelativeLayout places
                // children by their margins when no rule is set.
                rl.addView(arrowImage, params);

                // The divider position, again relative to main_rl, becomes the overlay's top-left
                // margin, so the overlay fills the space from the divider down.
                int[] location2 = new int[2];
                divider.getLocationInWindow(location2);
                x = location2[0] - x2;
                y = location2[1] - y2;

                final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params2.setMargins(x, y, 0, 0);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                // The overlay is inflated only once and kept across steps; later calls only update
                // its indicators.
                if (stepperView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    stepperView = (RelativeLayout) inflater.inflate(R.layout.layout_stepper_meetup, rl, false);
                    rl.addView(stepperView, params2);
                }


                // The layout has two parts: the "snake" of five numbered steps, and a final panel
                // with the Done button that only step 6 shows.
                View snake = stepperView.findViewById(R.id.stepper_snake_ll);
                View last = stepperView.findViewById(R.id.stepper_end_ll);

                View circle1 = stepperView.findViewById(R.id.step1_selected);
                View circle2 = stepperView.findViewById(R.id.step2_selected);
                View circle3 = stepperView.findViewById(R.id.step3_selected);
                View circle4 = stepperView.findViewById(R.id.step4_selected);
                View circle5 = stepperView.findViewById(R.id.step5_selected);

                final TextView ttv1 = (TextView) stepperView.findViewById(R.id.step1_text);
                final TextView ttv2 = (TextView) stepperView.findViewById(R.id.step2_text);
                final TextView ttv3 = (TextView) stepperView.findViewById(R.id.step3_text);
                final TextView ttv4 = (TextView) stepperView.findViewById(R.id.step4_text);
                final TextView ttv5 = (TextView) stepperView.findViewById(R.id.step5_text);

                // Step 6, the audio output, is the last step, so the snake is hidden and the Done
                // panel appears instead.
                if (step == 6) {
                    snake.setVisibility(View.INVISIBLE);
                    last.setVisibility(View.VISIBLE);

                    // The listener is attached again each time step 6 is drawn; every attach
                    // replaces the last one, so a tap runs only once.
                    Button button = (Button) last.findViewById(R.id.settings_done_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Setting step 7 makes updateStepper remove the arrow and the overlay
                            // and save 7, and the controls it had locked are unlocked here.
                            step = 7;
                            updateStepper();
                            mNameEdit.setEnabled(true);
                            mModeSpinner.setEnabled(true);
                            mAudioOwnerSpinner.setEnabled(true);
                            langSpinnerOwner.setEnabled(true);
                            changeUserImage.setEnabled(true);
                            startButton.setEnabled(true);
                        }
                    });
                } else {
                    snake.setVisibility(View.VISIBLE);
                    last.setVisibility(View.INVISIBLE);
                }


            // These IDs start at step 1 and stay there for any step without its own case.
            int finalStepperTextId = R.id.step1_text;
            int finalCircleId = R.id.step1_selected;
            // Only one input is enabled per step, the one the arrow points at, and start stays
            // disabled until the Done button. This runs inside the layout callback, so the
            // controls change only after the anchor's next layout pass.
            switch (step) {
                case 1:
                    finalStepperTextId = R.id.step1_text;
                    finalCircleId = R.id.step1_selected;
                    mNameEdit.setEnabled(true);
                    mModeSpinner.setEnabled(false);
                    mAudioOwnerSpinner.setEnabled(false);
                    langSpinnerOwner.setEnabled(false);
                    changeUserImage.setEnabled(false);
                    startButton.setEnabled(false);
                    break;
                case 2:
                    finalStepperTextId = R.id.step2_text;
                    finalCircleId = R.id.step2_selected;
                    mNameEdit.setEnabled(false);
                    mModeSpinner.setEnabled(false);
                    mAudioOwnerSpinner.setEnabled(false);
                    langSpinnerOwner.setEnabled(true);
                    changeUserImage.setEnabled(false);
                    startButton.setEnabled(false);
                    break;
                case 3:
                    finalStepperTextId = R.id.step3_text;
                    finalCircleId = R.id.step3_selected;
                    mNameEdit.setEnabled(false);
                    mModeSpinner.setEnabled(false);
                    mAudioOwnerSpinner.setEnabled(false);
                    langSpinnerOwner.setEnabled(false);
                    changeUserImage.setEnabled(true);
                    startButton.setEnabled(false);
                    break;
                case 4:
                    finalStepperTextId = R.id.step4_text;
                    finalCircleId = R.id.step4_selected;
                    mNameEdit.setEnabled(true);
                    mModeSpinner.setEnabled(false);
                    mAudioOwnerSpinner.setEnabled(false);
                    langSpinnerOwner.setEnabled(false);
                    changeUserImage.setEnabled(false);
                    startButton.setEnabled(false);
                    break;
                case 5:
                    finalStepperTextId = R.id.step5_text;
                    finalCircleId = R.id.step5_selected;
                    mNameEdit.setEnabled(false);
                    mModeSpinner.setEnabled(false);
                    mAudioOwnerSpinner.setEnabled(false);
                    langSpinnerOwner.setEnabled(true);
                    changeUserImage.setEnabled(false);
                    startButton.setEnabled(false);
                    break;
                case 6:
                    mNameEdit.setEnabled(false);
                    mModeSpinner.setEnabled(false);
                    mAudioOwnerSpinner.setEnabled(true);
                    langSpinnerOwner.setEnabled(false);
                    changeUserImage.setEnabled(false);
                    startButton.setEnabled(false);
                    break;
            }

                // All five "current" circles are hidden, then only the one for this step is shown.
                circle1.setVisibility(View.INVISIBLE);
                circle2.setVisibility(View.INVISIBLE);
                circle3.setVisibility(View.INVISIBLE);
                circle4.setVisibility(View.INVISIBLE);
                circle5.setVisibility(View.INVISIBLE);

                View currentCircle = stepperView.findViewById(finalCircleId);
                currentCircle.setVisibility(View.VISIBLE);

                // Steps before the current one turn colorStepperTextPassed, the current one and
                // later ones stay white, and the non-current labels go back to 16sp. Step 6 needs
                // no styling because the snake is hidden.
                switch (step) {
                    case 1:
                        ttv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        ttv1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                    case 2:
                        ttv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        ttv1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                    case 3:
                        ttv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        ttv1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                    case 4:
                        ttv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        ttv1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        ttv5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                    case 5:
                        ttv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        ttv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                        ttv1.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv3.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv4.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorStepperTextPassed));
                        ttv5.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        break;
                    case 6:
                        break;
                }

                // The current step label is enlarged to 20sp, which marks it beside the 16sp
                // labels set above.
                stepperView.findViewById(finalStepperTextId).setVisibility(View.INVISIBLE);
                ((TextView) stepperView.findViewById(finalStepperTextId)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                stepperView.findViewById(finalStepperTextId).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Multiplies dp by the screen's physical horizontal dpi over the 160 dpi baseline and rounds
     * the result. Example: with xdpi 320, dpToPx(32) = round(32 * 2.0) = 64.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Reloads every per-speaker control for whoever isGuest names; it is called after each change
     * of speaker and in onResume.
     */
    private void refreshFields() {
        setupLanguageSpinner();
        loadNameField();
        loadNameLabel();
        resetSpeakerSpinner(mAudioOwnerSpinner);
    }
    /**
     * Loads last used name of the current user
     */
    private void loadNameField() {
        // GUEST
        if (isGuest) {
            // Both the contains check and the null check are needed; a blank name is saved as null
            // (see setupNameListeners), and then the field is cleared and shows only the hint.
            if (prefs.contains("SP_EXTRA_GUEST_NAME") && prefs.getString("SP_EXTRA_GUEST_NAME", null) != null) {
                mNameEdit.setText(prefs.getString("SP_EXTRA_GUEST_NAME", ""));
                mNameEdit.setHint(getString(R.string.guest_name_hint));
            } else {
                mNameEdit.setText("");
                mNameEdit.setHint(getString(R.string.guest_name_hint));
            }
        } else { // OWNER
            if (prefs.contains("SP_EXTRA_OWNER_NAME") && prefs.getString("SP_EXTRA_OWNER_NAME", null) != null) {
                mNameEdit.setText(prefs.getString("SP_EXTRA_OWNER_NAME", ""));
                mNameEdit.setHint(getString(R.string.your_name_hint));
            } else {
                mNameEdit.setText("");
                mNameEdit.setHint(getString(R.string.your_name_hint));
            }
        }
    }

    /**
     * Loads the name of the other user into the label
     */
    private void loadNameLabel() {
        // GUEST
        if (isGuest) {
            // The label always shows the other speaker, so the guest view reads the owner's name
            // and the owner view reads the guest's. With no name saved, a generic placeholder is
            // shown.
            if (prefs.contains("SP_EXTRA_OWNER_NAME") && prefs.getString("SP_EXTRA_OWNER_NAME", null) != null) {
                mNameLabel.setText(prefs.getString("SP_EXTRA_OWNER_NAME", "") + " " + getString(R.string.userNameWithBrackets, getString(R.string.user_owner)));
            } else {
                mNameLabel.setText(getString(R.string.your_name));
            }
        } else { // OWNER
            if (prefs.contains("SP_EXTRA_GUEST_NAME") && prefs.getString("SP_EXTRA_GUEST_NAME", null) != null) {
                mNameLabel.setText(prefs.getString("SP_EXTRA_GUEST_NAME", "") + " " + getString(R.string.userNameWithBrackets, getString(R.string.user_guest)));
            } else {
                mNameLabel.setText(getString(R.string.guest_name));
            }
        }
    }

    /**
     * Sets up listeners for the name edittext
     */
    private void setupNameListeners() {
        // Leaving the name field is when the name is saved and the guide moves on;
        // dispatchTouchEvent and the Done key both clear focus so that this listener runs.
        mNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isGuest) {
                        // normalizeName returns null for a blank name, and putString with null
                        // removes the key, which loadNameField then treats as no saved name.
                        String GuestName = normalizeName(mNameEdit.getText().toString());
                        Logger.debug(TAG, " setOnFocusChangeListener Guest name " + GuestName);
                        prefs.edit().putString("SP_EXTRA_GUEST_NAME", GuestName).apply();
                    } else {
                        String OwnerName = normalizeName(mNameEdit.getText().toString());
                        Logger.debug(TAG, " setOnFocusChangeListener Owner name " + OwnerName);
                        prefs.edit().putString("SP_EXTRA_OWNER_NAME", OwnerName).apply();
                    }
                    // Only the name steps (1 for the owner, 4 for the guest) move forward here;
                    // losing focus at any other step saves the name but leaves the guide where it
                    // is.
                    if (step < 7) {
                        Logger.debug("Stepper", "EditText before " + step);
                        if (step == 1 || step == 4) {
                            step++;
                            updateStepper();
                        }
                    }
                }
            }
        });

        // Done button lsn
        mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts both the IME Done action and a hardware Enter key-down. Returning true
                // consumes the event so the field does not act on it as well.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                    // Clearing focus is what triggers the focus listener that saves the name.
                    if (mNameEdit.hasFocus()) {
                        mNameEdit.clearFocus();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Collapses whitespace and trims one leading and one trailing space; returns null for an empty name
     */
    public static String normalizeName(String name) {
        // Every run of whitespace, including tabs and newlines, becomes one space. Example: "  Ann
        // Lee " becomes " Ann Lee ", which the steps below trim to "Ann Lee".
        name = name.replaceAll("\\s+", " ");
        // Only one leading and one trailing space can exist after the collapse, so one substring
        // at each end is enough.
        if (name.length() > 1) {
            if (name.indexOf(" ") == 0) {
                name = name.substring(1);
            }
            // The length check stops the trim after the leading cut from emptying a value such as
            // "a".
            if (name.length() > 1 && name.lastIndexOf(" ") == name.length() - 1) {
                name = name.substring(0, name.length() - 1);
            }
        } else {
            // A one-character result is blank only when it is a space, which returns null; a
            // single letter is kept.
            if (name.indexOf(" ") == 0) {
                name = null;
            }
        }

        // An empty input also ends here, with length 0, and returns null, so callers get either a
        // non-empty name or null.
        return name != null && name.length() >= 1 ? name : null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, " onDestroy ChooseLanguageActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed; the binding is kept from onStart to
        // onStop.
        Intent intent = new Intent(this, AudioSwitcherService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.debug(TAG, " onStart ChooseLanguageActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the bind in onStart. The flag is cleared here because an explicit unbind does
        // not call onServiceDisconnected.
        unbindService(serviceConnection);
        mServiceBound = false;

        Logger.debug(TAG, " onStop ChooseLanguageActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, " onResume ChooseLanguageActivity");

        // Runs before the fields are reloaded, so a language change can first reset the saved
        // speaker names to the new built-in name.
        checkLocaleChange();

        // Missing or bad values clamp to 1, which starts the guide at the owner's name.
        step = prefs.getInt("SP_STEP", 1);
        if (step < 1) {
            step = 1;
        }
        // Steps 4 to 6 belong to the guest and 1 to 3 to the owner, so the speaker whose step it
        // is comes back on screen. Start stays disabled until setup finishes.
        if (step < 7) {
            startButton.setEnabled(false);
            if (step > 3) {
                isGuest = true;
            } else {
                isGuest = false;
            }
            refreshFields();
            updateStepper();
        } else {
            // Once setup is done, the screen always reopens on the guest.
            isGuest = true;
            refreshFields();
            updateStepper();
        }

        // Restores the saved noise level; 0, the default, is Quiet.
        final int noise_level = prefs.getInt("SP_EXTRA_NOISE_LEVEL", 0);
        setNoiseLevel(noise_level);

        // The receivers are off while paused, so the device list is refreshed here to catch
        // changes made in the meantime.
        BluetoothUtils.saveConnectedDeviceNames(getApplicationContext());


        // Registering receiver for headset events when activity is active
        if (Build.VERSION.SDK_INT >= 21) {
            // The API check must match the one in onPause, since unregistering a receiver that was
            // never registered throws.
            registerReceiver(headsetReceiver,
                    new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        // One receiver handles both the adapter on/off and headset connect/disconnect actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);

        // Paired with the unregister in onPause, like the receivers.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Clears speaker spinner preferences if current locale is different from last active locale
     */
    private void checkLocaleChange() {
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale currentLocale = configuration.locale;

        // On first run the locale is only recorded and nothing is reset.
        if (!prefs.contains("SP_EXTRA_LAST_LOCALE")) {
            prefs.edit().putString("SP_EXTRA_LAST_LOCALE", currentLocale.toString()).apply();
        } else {
            String currentLocaleStr = currentLocale.toString();
            String lastLocaleStr = prefs.getString("SP_EXTRA_LAST_LOCALE", "");
            // Spinner entries come from the localized devices_array and saved choices are matched
            // by text, so after a locale change both speakers are reset to the built-in speaker's
            // name in the new language.
            if (!lastLocaleStr.equals(currentLocaleStr)) {
                String speakerBuiltinName =
                        getResources().getStringArray(R.array.devices_array)[0];
                prefs.edit().putString("speaker_owner_pref", speakerBuiltinName).apply();
                prefs.edit().putString("speaker_guest_pref", speakerBuiltinName).apply();
                prefs.edit().putString("SP_EXTRA_LAST_LOCALE", currentLocaleStr).apply();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.debug(TAG, " onPostResume ChooseLanguageActivity");
        // The flag is read and cleared once per resume, so one return from a code-3 activity
        // counts only once.
        boolean returned = returnedFromSettings;
        returnedFromSettings = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, " onPause ChooseLanguageActivity");

        if (Build.VERSION.SDK_INT >= 21) {
            // Guarded by the same API check used when the headset receiver was registered.
            unregisterReceiver(headsetReceiver);
        }
        unregisterReceiver(bluetoothReceiver);

        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // Closes an open dialog fragment with this tag, if any, when the screen leaves the
        // foreground.
        dismissDialogByTag("DIALOG_ABOUT_TAG");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug(TAG, " onRestart ChooseLanguageActivity");
    }

    /**
     * Set up conversation mode spinner
     */
    private void setupDialogModeSpinner() {
        // Titles come from dialogmodes_array_title. Position 2 is grayed and disabled in the
        // dropdown below.
        String[] modes = getResources().getStringArray(R.array.dialogmodes_array_title);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item_conv_mode_meetup) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                CheckedTextView itemTV = ((CheckedTextView) v);
                // The disabled entry is grayed so it does not look selectable.
                if (position == 2) {
                    itemTV.setTextColor(Color.GRAY);
                } else {
                    itemTV.setTextColor(ContextCompat.getColor(ChooseLanguageActivity.this, R.color.colorTitle));
                }
                return v;
            }

            @Override
            public boolean isEnabled(int position) {
                // isEnabled false stops the dropdown from accepting a tap on position 2.
                if (position == 2) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        adapter.addAll(modes);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_conv_mode_meetup);
        mModeSpinner.setAdapter(adapter);
        // Mode 0 is the default; startConversation maps 0 to GUEST_PRIORITY and 1 to MANUAL.
        mModeSpinner.setSelection(0);

        // set dropdown menu width to fit parent
        ViewTreeObserver viewTreeObserver = mModeSpinner.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mModeSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = mModeSpinner.getWidth();
                    mModeSpinner.setDropDownWidth(width);
                }

            });
        }

        AdapterView.OnItemSelectedListener conversationModeItemSelectedLsn = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String item = parent.getItemAtPosition(pos).toString();
                Logger.debug(TAG, "onSpinnerConvModeItemLsn: item= " + item);
                // If position 2 is selected anyway, for example from code, start is disabled, and
                // its description is still shown when the array is long enough.
                if (pos == 2) {
                    startButton.setEnabled(false);
                    String[] modeDescArray = getResources().getStringArray(R.array.dialogmodes_array_desc);
                    if (pos < modeDescArray.length) {
                        mModeDesc.setText(modeDescArray[pos]);
                    } else {
                        Logger.debug(TAG, "onSpinnerConvModeItemLsn: item= " + item + "wrong position " + pos);
                    }
                } else {
                    // Start is enabled only after the guide ends, so picking a mode during setup
                    // cannot unlock it early.
                    if (step >= 7) {
                        startButton.setEnabled(true);
                    }

                    String[] modeDescArray = getResources().getStringArray(R.array.dialogmodes_array_desc);
                    if (pos < modeDescArray.length) {
                        mModeDesc.setText(modeDescArray[pos]);
                    } else {
                        Logger.debug(TAG, "onSpinnerConvModeItemLsn: item= " + item + "wrong position " + pos);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        mModeSpinner.setOnItemSelectedListener(conversationModeItemSelectedLsn);
    }

    /**
     * Populates spinner with available languages
     */
    private void setupLanguageSpinner() {
        // Names and codes from the catalog are used by index, so position n in the spinner matches
        // code n in getLanguageCodes.
        final LanguageCatalog catalog = LanguageCatalog.getInstance();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item_meetup) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                CheckedTextView itemTV = ((CheckedTextView) v);
                // Position 0 acts as a gray, disabled prompt entry, paired with the "hint" code
                // check below.
                if (position == 0) {
                    itemTV.setTextColor(Color.GRAY);
                } else {
                    itemTV.setTextColor(ContextCompat.getColor(ChooseLanguageActivity.this, R.color.colorTitle));
                }
                return v;
            }

            @Override
            public int getCount() {
                int count = super.getCount();
                return count;
            }

            @Override
            public boolean isEnabled(int position) {
                // Blocks tapping the prompt entry in the dropdown.
                if (position == 0) {
                    return false;
                }
                return true;
            }
        }; adapter.addAll(catalog.getLanguageNames());
        // The adapter is rebuilt on every refresh, so the list always comes from the catalog's
        // current contents.
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_meetup);
        langSpinnerOwner.setAdapter(adapter);

        // set dropdown menu width to fit parent
        ViewTreeObserver viewTreeObserver = langSpinnerOwner.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    langSpinnerOwner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = langSpinnerOwner.getWidth();
                    langSpinnerOwner.setDropDownWidth(width);
                }

            });
        }

        // The same spinner holds whichever speaker is on screen; the saved code is turned back
        // into a position through getLanguageCodes. Example: a stored code at index 5 of the code
        // list selects spinner row 5.
        if (isGuest) { // GUEST
            if (prefs.contains("LANG_GUEST_PREF") && prefs.getString("LANG_GUEST_PREF", null) != null) {
                String langCodeGuest = prefs.getString("LANG_GUEST_PREF", "");
                // A saved code the catalog no longer lists is deleted and the spinner falls back
                // to the prompt entry.
                if (catalog.getLanguageCodes().contains(langCodeGuest)) {
                    int index = catalog.getLanguageCodes().indexOf(langCodeGuest);
                    langSpinnerOwner.setSelection(index);
                } else {
                    prefs.edit().remove("LANG_GUEST_PREF").apply();
                    langSpinnerOwner.setSelection(0);
                }
            } else {
                langSpinnerOwner.setSelection(0);
            }
        } else { // OWNER
            if (prefs.contains("LANG_OWNER_PREF") && prefs.getString("LANG_OWNER_PREF", null) != null) {
                String langCodeOwner = prefs.getString("LANG_OWNER_PREF", "");
                if (catalog.getLanguageCodes().contains(langCodeOwner)) {
                    int index = catalog.getLanguageCodes().indexOf(langCodeOwner);
                    langSpinnerOwner.setSelection(index);
                } else {
                    prefs.edit().remove("LANG_OWNER_PREF").apply();
                    langSpinnerOwner.setSelection(0);
                }
            } else {
                langSpinnerOwner.setSelection(0);
            }
        }

        // Attached after the saved selection is applied; each call builds a new listener for the
        // rebuilt adapter.
        AdapterView.OnItemSelectedListener langItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String item = parent.getItemAtPosition(pos).toString();

                // Choosing a real language, anything but the prompt entry, moves the guide forward
                // at steps 2 and 5.
                if (!catalog.getLanguageCodes().get(pos).equals("hint")) {
                    if (step < 7) {
                        Logger.debug("Stepper", "setupLangSpinners before " + step);
                        if (step == 2 || step == 5) {
                            step++;
                            updateStepper();
                        }
                    }
                }

                // Stores the catalog code, not the shown name, under the on-screen speaker's key;
                // the pos == size branch only logs.
                if (isGuest) {
                    if (pos == catalog.getLanguageCodes().size()) {
                        Logger.debug(TAG, "LANGUAGE position == last: item= " + item);
                        Logger.debug(TAG, "LANGUAGE isGuestNow " + isGuest + " onItemSelected: item= " + item);
                    } else {
                        prefs.edit().putString("LANG_GUEST_PREF", catalog.getLanguageCodes().get(pos)).apply();
                        Logger.debug(TAG, "LANGUAGE onItemSelected: item= " + item);
                        Logger.debug(TAG, "LANGUAGE isGuestNow " + isGuest + " onItemSelected: langCode = "  + catalog.getLanguageCodes().get(pos));
                    }
                } else {
                    if (pos == catalog.getLanguageCodes().size()) {
                        Logger.debug(TAG, "LANGUAGE position == last: item= " + item);
                        Logger.debug(TAG, "LANGUAGE isGuestNow " + isGuest + " onItemSelected: item= " + item);
                    } else {
                        prefs.edit().putString("LANG_OWNER_PREF", catalog.getLanguageCodes().get(pos)).apply();
                        Logger.debug(TAG, "LANGUAGE onItemSelected: item= " + item);
                        Logger.debug(TAG, "LANGUAGE isGuestNow " + isGuest + " onItemSelected: langCode = " + catalog.getLanguageCodes().get(pos));
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        langSpinnerOwner.setOnItemSelectedListener(langItemSelectedListener);
    }

    /**
     * Shows the type of the internet connection; returns false if there is none or it is slow
     */
    public boolean checkInternetConnection() {
        // Returns true for Wi-Fi or for fast mobile data, each with a toast. Any other connection
        // toasts "slow" and returns false, and no connection returns false with no toast.
        if (NetworkUtils.isConnected(this)) {
            if (NetworkUtils.isWifi(this)) {
                Toast.makeText(this, getString(R.string.wifi_internet_connection), Toast.LENGTH_SHORT).show();
            } else if (NetworkUtils.isMobile(this) && NetworkUtils.isFastConnection(this)) {
                Toast.makeText(this, getString(R.string.mobile_internet_connection_fast), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.mobile_internet_connection_slow), Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a dialog that offers to open system Settings to turn on the internet connection
     */
    private void showNoInternetDialog() {
        // Not cancelable; Yes opens system Settings with request code 2, and onActivityResult
        // checks the connection again when the user returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.internet_connection_is_required)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 2);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Requests the storage permission at runtime on API above 21
     */
    private void requestStoragePermission() {
        // Runtime permission checks run only above LOLLIPOP (API 21); earlier systems grant
        // manifest permissions at install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, a dialog explains why first,
                // and its OK button makes the actual request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.access_to_external_storage)).setCancelable(true)
                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(ChooseLanguageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = builder.create();

                    // show it
                    alertDialog.show();
                } else {
                    //Requesting storage permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * Populate the speaker select spinner with connected Bluetooth devices
     */
    private void populateSpeakerSpinner(Spinner spinner, String itemToKill) {
        // Index 0 of devices_array is the built-in speaker and is always the first entry; index 1
        // is the wired headset.
        String defaultDevice =
                getResources().getStringArray(R.array.devices_array)[0];

        String headsetDevice =
                getResources().getStringArray(R.array.devices_array)[1];

        ArrayAdapter adapter = new ArrayAdapter(this,
                R.layout.spinner_item_meetup);
        adapter.add(defaultDevice);
        // The headset entry is offered only while a wired headset is plugged in.
        if (audioManager.isWiredHeadsetOn()) {
            adapter.add(headsetDevice);
        }

        // Bluetooth names come only from the saved set, and only while an adapter exists and is
        // turned on.
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                // If bluetooth is enabled, add the connected devices saved in preferences
                Set<String> connectedDevices =
                        prefs.getStringSet("connected_devices_pref", null);
                if (connectedDevices != null) {
                    // itemToKill lets a caller leave out one device by exact name;
                    // resetSpeakerSpinner passes null, so nothing is left out.
                    for (String device : connectedDevices) {
                        // skip the excluded device
                        if (itemToKill != null && device.equals(itemToKill)) {
                            continue;
                        } else {
                            adapter.add(device);
                        }
                    }
                }
            }
        }

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_meetup);
        spinner.setAdapter(adapter);
        // Restores the on-screen speaker's last choice by matching the stored text against the
        // entries just added.
        if (isGuest) { // GUEST
            if (prefs.contains("speaker_guest_pref") && prefs.getString("speaker_guest_pref", null) != null) {
                String lastDevice = prefs.getString("speaker_guest_pref", defaultDevice);
                spinner.setSelection(adapter.getPosition(lastDevice));
            } else {
                spinner.setSelection(0);
            }
        } else { // OWNER
            if (prefs.contains("speaker_owner_pref") && prefs.getString("speaker_owner_pref", null) != null) {
                String lastDevice = prefs.getString("speaker_owner_pref", defaultDevice);
                spinner.setSelection(adapter.getPosition(lastDevice));
            } else {
                spinner.setSelection(0);
            }
        }
    }

    /**
     * Updates list of output speakers
     */
    private void resetSpeakerSpinner(Spinner spinner) {
        // Rebuilds the whole list, for example after a plug, Bluetooth or locale change, with no
        // device left out.
        populateSpeakerSpinner(spinner, null);
    }

    /**
     * Both languages must be stored and neither may be "hint", or only a toast is shown. When they
     * pass, both speakers are saved to DialogsRepository, owner first, and ConversationActivity is
     * started with the languages, their translation languages, the names and the mode.
     */
    private void startConversation() {
        // Check if language names have value
        if (prefs.contains("LANG_GUEST_PREF")
                &&
                !prefs.getString("LANG_GUEST_PREF", "hint").equals("hint")
                && prefs.contains("LANG_OWNER_PREF")
                &&
                !prefs.getString("LANG_OWNER_PREF", "hint").equals("hint")) {
            // hide keyboard
            hideKeyboard();
            // The conversation screen takes its two speakers from the translator's database.
            DialogsRepository repository = DialogsRepository.instance();
            // The repository is initialized on first use with the application context before any
            // save.
            if (repository.isNotInitialized()) repository.init(getApplicationContext());
            // The owner is saved with true and the guest with false. A missing name falls back to
            // the localized generic owner or guest label.
            repository.saveDialog(prefs.getString("SP_EXTRA_OWNER_NAME", getString(R.string.user_owner)), prefs.getString("LANG_OWNER_PREF", ""), true);
            repository.saveDialog(prefs.getString("SP_EXTRA_GUEST_NAME", getString(R.string.user_guest)), prefs.getString("LANG_GUEST_PREF", ""), false);
            // Start conversation activity
            Intent convIntent = new Intent(this, ConversationActivity.class);
            convIntent.putExtra("LanguageOwner", prefs.getString("LANG_OWNER_PREF", ""));
            convIntent.putExtra("LanguageGuest", prefs.getString("LANG_GUEST_PREF", ""));
            // Translation languages come from LanguageCatalog's mapping of each stored language
            // code.
            convIntent.putExtra("TransLanguageGuest", LanguageCatalog.getTranslationLanguage(prefs.getString("LANG_GUEST_PREF", "")));
            convIntent.putExtra("TransLanguageOwner", LanguageCatalog.getTranslationLanguage(prefs.getString("LANG_OWNER_PREF", "")));

            // A blank name was stored as null, meaning the key was removed, so this check sends
            // the generic label in its place.
            if (prefs.getString("SP_EXTRA_OWNER_NAME", null) == null) {
                convIntent.putExtra("mNameFirstSpeaker", getString(R.string.user_owner));
            } else {
                convIntent.putExtra("mNameFirstSpeaker", prefs.getString("SP_EXTRA_OWNER_NAME", getString(R.string.user_owner)));
            }

            if (prefs.getString("SP_EXTRA_GUEST_NAME", null) == null) {
                convIntent.putExtra("mNameSecondSpeaker", getString(R.string.user_guest));
            } else {
                convIntent.putExtra("mNameSecondSpeaker", prefs.getString("SP_EXTRA_GUEST_NAME", getString(R.string.user_guest)));
            }

            // Only positions 0 and 1 add a mode extra; position 2 adds none.
            int modeSelectedItemPosition = mModeSpinner.getSelectedItemPosition();
            switch (modeSelectedItemPosition) {
                case 0: // GUEST
                    convIntent.putExtra("ConversationModeKey", PriorityMode.GUEST_PRIORITY);
                    break;
                case 1: // MANUAL
                    convIntent.putExtra("ConversationModeKey", PriorityMode.MANUAL);
                    break;
                default:
            }

            Logger.debug(TAG, "START CONVERSATION OWNER USE " + prefs.getString("speaker_owner_pref", null));
            Logger.debug(TAG, "START CONVERSATION GUEST USE " + prefs.getString("speaker_guest_pref", null));

            startActivity(convIntent);
        } else {
            // Fixed English text, not a string resource.
            Toast.makeText(this, "Choose both languages", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Hides keyboard
     */
    public void hideKeyboard() {
        try {
            // Sets the window's keyboard state to hidden and also hides the keyboard from the
            // focused view's window, if there is one.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (getCurrentFocus() != null) {
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code continues the action that asked for the permission; an empty result
        // array means the request was cancelled, and then nothing happens.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
                // if request is cancelled - result arrays are empty
                if (grantResults.length > 0) {
                    int mPermissionResult = grantResults[0];
                }
            }
            break;

            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // Once audio is granted, the same connection check as a direct start runs, so a
                // granted request continues straight into the conversation.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkInternetConnection()) {
                        startConversation();
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
            break;

            case MY_PERMISSION_REQUEST_WRITE_FOR_HISTORY: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting storage from the history menu opens history at once.
                    openTalkHistory();
                }
            }
            break;

        }
    }

    /**
     * Retrieves results of started activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 comes from the no-internet dialog; the connection is checked again, and only on
        // success does the conversation start, with no dialog shown again.
        switch (requestCode) {
            case 2:
                // Returned from system settings opened by the no internet dialog
                if (checkInternetConnection()) {
                    startConversation();
                }
                break;
            case 3:
                // Only recorded here; onPostResume reads the flag and clears it.
                returnedFromSettings = true;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only the history item acts; every item closes the drawer, and returning true marks it as
        // selected.
        if (id == R.id.action_history) {
            checkStoragePermissionAndOpenHistory();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Checks if conversation has record audio permission
     * On API 21 and below no runtime request is made,
     * above API 21 the permission is requested at runtime
     */
    private void checkAudioPermissionAndStart() {
        // Every path that starts a conversation goes through the connection check; above API 21 a
        // missing audio permission is requested first, and onRequestPermissionsResult resumes from
        // there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.access_to_audio_record)).setCancelable(true)
                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(ChooseLanguageActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = builder.create();

                    // show it
                    alertDialog.show();
                } else {
                    //Requesting record audio permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            } else {
                // If there is internet connection, starts conversation
                if (checkInternetConnection()) {
                    startConversation();
                } else {
                    showNoInternetDialog();
                }
            }
        } else {
            // If there is internet connection, starts conversation
            if (checkInternetConnection()) {
                startConversation();
            } else {
                showNoInternetDialog();
            }
        }
    }

    /**
     * Opens talk history if the storage permission is granted, otherwise requests it
     */
    private void checkStoragePermissionAndOpenHistory() {
        // Same pattern as the audio check, but with its own request code, so the grant opens
        // history instead of starting a conversation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.access_to_external_storage)).setCancelable(true)
                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(ChooseLanguageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_FOR_HISTORY);
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = builder.create();

                    // show it
                    alertDialog.show();
                } else {
                    //Requesting storage permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSION_REQUEST_WRITE_FOR_HISTORY);
                }
            } else {
                openTalkHistory();
            }
        } else {
            openTalkHistory();
        }
    }

    /**
     * Opens TalkHistoryActivity; callers reach this only once the storage permission is granted or
     * not needed.
     */
    private void openTalkHistory() {
        Intent histIntent = new Intent(this, TalkHistoryActivity.class);
        startActivity(histIntent);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the focused EditText clears its focus, which runs the name focus
        // listener (saving the name and maybe moving the guide forward) and hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are compared with the global visible rect, both in screen
                // space.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // A single click handler serves the header links, the change-user button, the start button
        // and the three noise rows, told apart by view ID.
        int id = v.getId();
        if (id == R.id.nav_header_first_link) {
            try {
                // Tries the store app's market URI first; if no activity can handle it, the same
                // listing opens as a web URL.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.translator")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.translator")));
            }
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_header_second_link) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.choose_lang_activity_image_change_user) {
            // At step 3 the guide moves to step 4, the guest's name, before the speaker flips, so
            // the arrow and saved step move together with the switch.
            if (step == 3) {
                Logger.debug("Stepper", "EditText before " + step);
                step++;
                updateStepper();
            }

            // Flipping isGuest and then calling refreshFields makes every shared control load the
            // other speaker's stored values.
            if (isGuest) {
                isGuest = false;
                refreshFields();
            } else {
                isGuest = true;
                refreshFields();
            }
        } else if (id == R.id.start_conversation) {
            // Start goes through the permission and connection checks, never straight to
            // startConversation.
            checkAudioPermissionAndStart();
        } else if (id == R.id.layout_noise_silence) {
            setNoiseLevel(0);
        } else if (id == R.id.layout_noise_medium) {
            setNoiseLevel(1);
        } else if (id == R.id.layout_noise_load) {
            setNoiseLevel(2);
        }
    }

    private void setNoiseLevel(int noiseLevel) {
        // Saves the level and shows it: exactly one choice checked and its underline visible.
        switch (noiseLevel) {
            case 1:
                prefs.edit().putInt("SP_EXTRA_NOISE_LEVEL", 1).apply();
                noisySilence.setChecked(false);
                noisyMedium.setChecked(true);
                noisyLoad.setChecked(false);
                noisySilenceLine.setVisibility(View.GONE);
                noisyMediumLine.setVisibility(View.VISIBLE);
                noisyLoadLine.setVisibility(View.GONE);
                break;
            case 2:
                prefs.edit().putInt("SP_EXTRA_NOISE_LEVEL", 2).apply();
                noisySilence.setChecked(false);
                noisyMedium.setChecked(false);
                noisyLoad.setChecked(true);
                noisySilenceLine.setVisibility(View.GONE);
                noisyMediumLine.setVisibility(View.GONE);
                noisyLoadLine.setVisibility(View.VISIBLE);
                break;
            // Handles 0 and any value besides 1 and 2, so an unexpected stored level is saved back
            // as 0 and shown as Quiet.
            default:
                prefs.edit().putInt("SP_EXTRA_NOISE_LEVEL", 0).apply();
                noisySilence.setChecked(true);
                noisyMedium.setChecked(false);
                noisyLoad.setChecked(false);
                noisySilenceLine.setVisibility(View.VISIBLE);
                noisyMediumLine.setVisibility(View.GONE);
                noisyLoadLine.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Uses the framework FragmentManager and dismisses only a fragment that is found and attached;
     * it returns true when it dismissed one and false otherwise.
     */
    private boolean dismissDialogByTag(String tag) {
        if (getFragmentManager().findFragmentByTag(tag) == null
                || !getFragmentManager().findFragmentByTag(tag).isAdded()) {
            Logger.debug("Dialogs", "Didn't exit from exit dialog with TAG " + tag);
            return false;
        } else {
            ((DialogFragment) getFragmentManager().findFragmentByTag(tag)).dismiss();
            return true;
        }
    }
}
