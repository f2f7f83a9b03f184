/*
 * Shows another user's profile and lets the local user message, call, block or unblock them.
 * onCreate binds the views and builds a ContactPresenter from the contact id in the intent and the
 * stored current user id. It then calls checkSelf, and from there the presenter drives the screen
 * through the ContactView callbacks (showContact, showContactDetails, showContactWith, showLocale
 * and the rest). onResume and onPause subscribe and unsubscribe the presenter. A sliding panel
 * covers the header: its collapsed height is computed after the first layout pass, and its slide
 * offset fades the action buttons and avatar. Voice calls need RECORD_AUDIO, which is requested at
 * runtime when missing, and the call is retried from the permission result.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.links.YouGiverLinks;
import com.jalranex.droidtranslator.model.CommunicationModel;
import com.jalranex.droidtranslator.model.EmailModel;
import com.jalranex.droidtranslator.model.PhoneModel;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.dicts.CountriesDictionary;
import com.jalranex.droidtranslator.model.dicts.GendersDictionary;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.presentation.mvp.contact.presenter.ContactPresenter;
import com.jalranex.droidtranslator.presentation.mvp.contact.view.ContactView;
import com.jalranex.droidtranslator.presentation.ui.adapters.CommunicationAdapter;
import com.jalranex.droidtranslator.presentation.ui.dialog.LoginConfirmDialog;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.PermissionChecker;
import com.jalranex.droidtranslator.xmpp.CallsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactProfileActivity extends AppCompatActivity implements ContactView {

    private TextView nameText, genderText, mainLanguageText;
    private ImageView userIcon = null;
    private RecyclerView communicationList;
    private ProgressBar progressBar;
    private View countryContainer, sendMessageButton, sendGiftButton, addLanguageContainer, makeCallButton;
    private TextView countryText, birthdayText = null, toolbarTitle, toolbarSubtitle;
    private ImageView countryIcon, toolbarFlag;
    /**
     * Pixel size of 68dp, set in onCreate and added to the drag view's Y in setGradientHeight, so
     * the gradient always reaches that far below the panel's top edge.
     */
    private float circleSize;
    private SlidingUpPanelLayout slidingLayout;
    private View gradientView;
    private View dragView;
    private View languagesDivider;
    private TextView blockButton;

    private ContactPresenter presenter;
    private LanguagesDictionary languagesDictionary;
    private CountriesDictionary countriesDictionary;

    /**
     * Opens this screen for userId; onCreate reads the id back under the same extra key, so the
     * two key strings must stay identical.
     */
    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra("contact_profile_activity.user_login", userId);
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        DROTRApp application = (DROTRApp) getApplication();
        application.getTracker(DROTRApp.TrackerId.APP_TRACKER);

        // Drops the window's own background drawable, so only the layout's background is drawn
        // behind the content.
        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.contact_profile_layout);

        languagesDictionary = LanguagesDictionary.getInstance(this);
        countriesDictionary = CountriesDictionary.getInstance();

        // Converts 68dp to pixels for the current screen density with the circleprogress library
        // helper.
        circleSize = com.github.lzyzsd.circleprogress.Utils.dp2px(getResources(), 68.0F);

        String contactId = getIntent().getStringExtra("contact_profile_activity.user_login");
        String localUserId = AppPreferences.getCurrentUser(this);
        // The presenter exists before any view field is found, but its first call, checkSelf, is
        // made only at the end of onCreate, once every view and listener is in place.
        presenter = new ContactPresenter(this, localUserId, contactId);

        // setupToolbar fills toolbarTitle, toolbarSubtitle and toolbarFlag, which
        // showContactDetails null-checks before use.
        setupToolbar();

        blockButton = findViewById(R.id.btn_block_user);
        dragView = findViewById(R.id.dragView);
        gradientView = findViewById(R.id.gradient);
        birthdayText = findViewById(R.id.tv_birthday_text);
        slidingLayout = findViewById(R.id.sliding_layout);
        genderText = findViewById(R.id.tv_profile_gender_text);
        mainLanguageText = findViewById(R.id.tv_main_lang);
        userIcon = findViewById(R.id.my_profile_user_icon);
        nameText = findViewById(R.id.local_user_name);
        countryContainer = findViewById(R.id.fl_country_chosen_container);
        countryText = findViewById(R.id.tv_country);
        countryIcon = findViewById(R.id.iv_country_chosen_icon);
        progressBar = findViewById(R.id.progress_bar);
        sendMessageButton = findViewById(R.id.btn_send_message);
        sendGiftButton = findViewById(R.id.btn_send_gift);
        makeCallButton = findViewById(R.id.btn_make_call);
        communicationList = findViewById(R.id.rv_my_profile_communication_item_container);

        communicationList.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the communication list moves with its scrolling parent
        // instead of consuming scroll gestures itself.
        communicationList.setNestedScrollingEnabled(false);

        sendMessageButton.setOnClickListener(view -> presenter.openChat());

        // Without RECORD_AUDIO the permission is requested under code 1775, and
        // onRequestPermissionsResult repeats the same logic. With the permission, a call already
        // running (CallsManager.isCallActive) only shows a toast, so a second call is never
        // started.
        makeCallButton.setOnClickListener(view -> {
            if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                if (CallsManager.isCallActive) {
                    Toast.makeText(this, R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    presenter.startVoiceCall();
                }

            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1775);
            }
        });
        sendGiftButton.setOnClickListener(v -> showComingSoon());
        languagesDivider = findViewById(R.id.user_languages_divider);
        addLanguageContainer = findViewById(R.id.fl_profile_add_lang_container);
        // The panel height depends on where the gift button ends up after measuring, which is
        // known only after layout; the listener removes itself first, so later layouts never
        // resize the panel again.
        sendGiftButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ContactProfileActivity.this.sendGiftButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example: gift button at Y 400px with height 100px, and 16dp equal to 48px at 3x
                // density, gives 548. In a sliding layout 1800px tall, the collapsed panel is then
                // 1252px high and starts just below the button row.
                float buttonsParentY = sendGiftButton.getY() + sendGiftButton.getMeasuredHeight() +
                        AppUtils.dpToPx(16, ContactProfileActivity.this);

                slidingLayout.setPanelHeight((int) (slidingLayout.getMeasuredHeight() - buttonsParentY));
            }
        });

        // slideOffset runs from 0 (collapsed) to 1 (expanded), so alpha 1 - offset fades the three
        // buttons and the avatar out as the panel rises; an offset of 0.25 gives alpha 0.75.
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                makeCallButton.setAlpha(1 - slideOffset);
                sendMessageButton.setAlpha(1 - slideOffset);
                sendGiftButton.setAlpha(1 - slideOffset);
                userIcon.setAlpha(1 - slideOffset);

                // The gradient follows the drag view's current top on every slide step.
                setGradientHeight(dragView.getY());
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });

        presenter.checkSelf();
    }

    /**
     * Sets the gradient's height to the given Y plus circleSize. Example: a drag view at 500px
     * with circleSize 204px (68dp at 3x) gives 704px. The params are set back on the view each
     * time, which requests a new layout.
     */
    private void setGradientHeight(float height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gradientView.getLayoutParams();

        int param = (int) (height + circleSize);

        if (params.height != param) {
            params.height = param;
        }

        gradientView.setLayoutParams(params);
    }

    /**
     * Each case returns after handling, and other request codes get nothing beyond super. Code
     * 1775 needs at least one result with the first one granted. Code 1777 needs at least two
     * results with the first two granted and then starts a video call. An empty results array, as
     * when the request is interrupted, is treated as a denial and shows the no-permission toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // voice call permission
            case 1775: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (CallsManager.isCallActive) {
                        Toast.makeText(this, R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        presenter.startVoiceCall();
                    }
                } else {
                    Toast.makeText(this, R.string.no_permission_call, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // video call permissions
            case 1777: {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (CallsManager.isCallActive) {
                        Toast.makeText(this, R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        presenter.startVideoCall();
                    }
                } else {
                    Toast.makeText(this, R.string.no_permission_call, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Reached from the gift button: the dialog shows the coming-soon text with a cancel label, and
     * its confirm action only dismisses it.
     */
    private void showComingSoon() {
        LoginConfirmDialog dialog = new LoginConfirmDialog(this, R.string.cancel, getString(R.string.coming_soon));
        dialog.setConfirmListener(v -> dialog.dismiss());
        dialog.show();
    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.contact_profile_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbarTitle = findViewById(R.id.settings_profile_toolbar_title);
        toolbarSubtitle = findViewById(R.id.toolbar_subtitle);
        toolbarFlag = findViewById(R.id.toolbar_contact_flag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar closes the screen, the same as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The whole toolbar update is skipped if any of the three toolbar views was not found. The
     * subtitle is the status alone, or the status followed by ", " and the localized online string
     * when isOnline is true.
     */
    @Override
    public void showContactDetails(String name, String countryCode, String status, boolean isOnline) {
        if (toolbarTitle != null && toolbarFlag != null && toolbarSubtitle != null) {
            ImageLoader.getInstance().loadFlagIcon(countryCode, toolbarFlag);
            toolbarTitle.setText(name);
            StringBuilder subtitle = new StringBuilder(status);
            if (isOnline) {
                subtitle.append(", ");
                subtitle.append(getString(R.string.online));
            }
            toolbarSubtitle.setText(subtitle.toString());
        }
    }

    /**
     * The avatar is loaded using the name passed in as its key.
     */
    @Override
    public void showContactName(String name) {
        ImageLoader.getInstance().loadUserAvatar(name, userIcon);
    }

    /**
     * Opens ChatActivity for userId with the locale supplied by the presenter.
     */
    @Override
    public void showLocale(String locale, String userId) {
        ChatActivity.start(this, userId, locale);
    }

    @Override
    public void setBlockingProgress(boolean showProgress) {
        if (progressBar != null) {
            progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Back closes the screen directly through finish.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void openGiftLink(String url) {
        YouGiverLinks.openLink(url, this);
    }

    /**
     * Maps each two-letter code in the user's additional languages to the first dictionary entry
     * with that code, keeping the user's order and dropping codes with no match. An empty list
     * hides the divider and the container. A non-empty list in which no code matches still shows
     * the container, with empty text.
     */
    private void showAdditionalLanguages(User currentUser) {
        List<String> addLangs = currentUser.getAdditionalLanguages();
        if (addLangs.size() > 0) {
            addLanguageContainer.setVisibility(View.VISIBLE);
            List<LanguagesDictionary.Lang> langsDict = LanguagesDictionary.getInstance(this).getLanguages();
            List<LanguagesDictionary.Lang> userLangs = new ArrayList<>();
            for (int i = 0; i < addLangs.size(); i++) {
                for (int j = 0; j < langsDict.size(); j++) {
                    if (langsDict.get(j).getTwoCharCode().equals(addLangs.get(i))) {
                        userLangs.add(langsDict.get(j));
                        break;
                    }
                }
            }

            String langsString = joinLanguageNames(userLangs);

            TextView additionalLangTV = findViewById(R.id.tv_add_lang);
            additionalLangTV.setText(langsString);
        } else {
            languagesDivider.setVisibility(View.GONE);
            addLanguageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Joins display names with ", " and adds no trailing separator: English and French give
     * "English, French", one entry gives just its name, and an empty list gives "".
     */
    public static String joinLanguageNames(List<LanguagesDictionary.Lang> userLangs) {
        StringBuilder stringBuilder = new StringBuilder();
        int k = 0;
        while (k < userLangs.size()) {
            stringBuilder.append(userLangs.get(k).getDisplayName());
            if (k != userLangs.size() - 1) {
                stringBuilder.append(", ");
            }
            k++;
        }

        return stringBuilder.toString();
    }

    /**
     * Puts phones first and then emails, skipping any entry whose phone or email text is null or
     * empty; the isEmpty guards only skip an empty loop, and neither list may be null.
     */
    private List<CommunicationModel> buildCommunications(List<EmailModel> emails, List<PhoneModel> phones) {
        List<CommunicationModel> models = new ArrayList<>();

        if (!phones.isEmpty()) {
            for (PhoneModel model : phones) {
                if (!TextUtils.isEmpty(model.getPhone())) {
                    models.add(model);
                }
            }
        }

        if (!emails.isEmpty()) {
            for (EmailModel model : emails) {
                if (!TextUtils.isEmpty(model.getEmail())) {
                    models.add(model);
                }
            }
        }

        return models;
    }


    /**
     * The presenter is subscribed only while the screen is in the foreground, between onResume and
     * the matching onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.subscribe();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unsubscribe();
    }

    /**
     * Fills every profile row from user. The gender, country and birthday rows are hidden when
     * their value is empty or null, while the main language row is always shown. getGender must
     * not return null, since isEmpty is called on it directly.
     */
    @Override
    public void showContact(User user) {
        TextView drotrId = findViewById(R.id.tv_drotr_id);
        drotrId.setText(user.getUserId());

        nameText.setText(user.getName());

        // The adapter is rebuilt from scratch on each call, so repeated calls replace the list
        // rather than append to it.
        final List<CommunicationModel> models = buildCommunications(user.getEmails(), user.getPhones());
        CommunicationAdapter adapter = new CommunicationAdapter(models);
        communicationList.setAdapter(adapter);

        View genderContainer = findViewById(R.id.fl_profile_gender_container);
        String gender = user.getGender();
        if (!gender.isEmpty()) {
            String displayGender = GendersDictionary.getInstance(this.getApplicationContext()).getGenderDisplayName(gender);
            genderText.setText(displayGender);
            genderText.setVisibility(View.VISIBLE);
            genderContainer.setVisibility(View.VISIBLE);
        } else {
            genderContainer.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(user.getCountry())) {
            countryContainer.setVisibility(View.GONE);
        } else {
            countryContainer.setVisibility(View.VISIBLE);
            countryText.setVisibility(View.VISIBLE);
            String displayCountry = countriesDictionary.getCountryDisplayName(user.getCountry());
            countryText.setText(displayCountry);
            ImageLoader.getInstance().loadFlagIcon(user.getCountry(), countryIcon);
        }

        mainLanguageText.setVisibility(View.VISIBLE);
        String displayLanguage = languagesDictionary.getLanguageDisplayName(user.getLanguage());
        // The main language's display name is set through highlightParentheses rather than
        // setText.
        AppUtils.highlightParentheses(displayLanguage, mainLanguageText);

        showAdditionalLanguages(user);

        View birthdayContainer = findViewById(R.id.fl_profile_birthday_container);
        if (user.getBirthdate() != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            birthdayText.setText(format.format(user.getBirthdate()));
            birthdayContainer.setVisibility(View.VISIBLE);
        } else {
            birthdayContainer.setVisibility(View.GONE);
        }

        // state 2: the contact is blocked
        if (user.getState() == 2) {
            blockButton.setText(R.string.unblock_menu);
            blockButton.setOnClickListener(v -> {
                presenter.unblockUser();
                ContactProfileActivity.this.finish();
            });
        } else {
            blockButton.setText(R.string.block_menu);
            blockButton.setOnClickListener(v -> {
                presenter.blockUser();
                ContactProfileActivity.this.finish();
            });
        }
    }

    /**
     * Only media types starting with "video" go through the camera check; any other type starts
     * the outgoing call for the user's account immediately.
     */
    @Override
    public void showContactWith(String mediaType, User user) {
        if (!mediaType.startsWith("video") || checkVideoSupport()) {
            Intent intent = CallActivity.createOutgoingIntent(
                    this,
                    user.getAccount(),
                    user,
                    mediaType);

            startActivity(intent);
        }
    }

    /**
     * Returns false only when none of the three camera features is present, and shows the error
     * toast in that case.
     */
    private boolean checkVideoSupport() {

        //Check device support camera
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) &&
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(ContactProfileActivity.this,
                    getString(R.string.error) + " " + getString(R.string.error_unsupported_video_calls_title),
                    Toast.LENGTH_LONG).show();

            return false;
        } else {
            return true;
        }
    }

    @Override
    public void showBlocked() {

    }

    @Override
    public void showChatScreen() {

    }
}
