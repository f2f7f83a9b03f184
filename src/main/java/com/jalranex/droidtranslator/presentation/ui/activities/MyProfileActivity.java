/*
 * Shows and edits the signed-in user's profile: name, photo, birthday, gender, country and
 * languages, in a sliding panel over a header with a fading gradient. An EditProfilePresenter is
 * built in onCreate and drives the screen through the AvatarView callbacks, which fill views,
 * build the birthday picker and launch the country and language pickers. The presenter reads
 * edited values back through getters such as getCaption, getLanguage, getDisplayName and
 * getImageFile. Picker, permission and crop results come back through onActivityResult and
 * onRequestPermissionsResult, keyed by request code, and are either passed to the presenter or
 * kept in photoBitmap, photoChanged and tempPhotoFile. initViews runs before
 * presenter.onViewCreated, so the view fields are set before the presenter is started.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.dicts.GendersDictionary;
import com.jalranex.droidtranslator.presentation.mvp.avatar.AvatarView;
import com.jalranex.droidtranslator.presentation.mvp.editprofile.EditProfileContract;
import com.jalranex.droidtranslator.presentation.mvp.editprofile.EditProfilePresenter;
import com.jalranex.droidtranslator.presentation.ui.controls.datepicker.DatePicker;
import com.jalranex.droidtranslator.presentation.ui.controls.datepicker.DatePickerBuilder;
import com.jalranex.droidtranslator.presentation.ui.controls.datepicker.DatePickerDialog2;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.FileUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class MyProfileActivity extends AppCompatActivity implements AvatarView {

    /**
     * Last known profile bitmap. It is set when the remote image loads in setCaption or when a
     * crop result arrives, and captureBitmap hands it to the presenter; it stays null until one of
     * those happens.
     */
    private Bitmap photoBitmap;
    /**
     * Becomes true only on a crop result (request code 3) and is never reset. getImageFile returns
     * tempPhotoFile only while it is true, so the presenter gets no file when the photo was not
     * changed.
     */
    private boolean photoChanged = false;
    private EditText nameInput = null;
    /**
     * Scratch copy of the picked image, used as the input to the crop screen. It is on external
     * storage when media is mounted and otherwise in the app's files directory.
     */
    private File tempPhotoFile;

    private ImageView profileIcon = null;
    private SimpleDateFormat dateFormat;
    private TextView birthdayText = null;
    private TextView phoneText = null;
    private EditProfileContract presenter;
    private TextView drotrIdText;
    private TextView emailText = null;
    private Spinner genderSpinner = null;
    private TextView countryNameText;
    private ImageView countryIcon;
    private TextView mainLanguageText;
    private TextView addLanguageText;
    private DatePickerDialog2 birthdayPicker;
    private View birthdayContainer;
    private View emailContainer;
    private View phoneContainer;
    private View addLanguageContainer;
    private View addLanguageClickCatcher;
    private SlidingUpPanelLayout slidingPanel;
    private View dragView;
    private View gradientView;
    /**
     * Pixel height (68dp converted in onCreate) added below the drag view's top edge when sizing
     * the gradient.
     */
    private float gradientOffset;

    /**
     * Birthday picker callback that only updates the shown text; getLanguage later reads that text
     * back. The month is zero-based like Calendar's, so month 0 is shown as the first month name
     * of the default locale in the "dd MMM yyyy" pattern.
     */
    private final DatePickerDialog2.OnDateSetListener dateSetListener = new DatePickerDialog2.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Calendar calendar = new GregorianCalendar(year, month, day);
            birthdayText.setText(dateFormat.format(calendar.getTime()));
        }
    };

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DROTRApp) getApplication()).getTracker(DROTRApp.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_my_profile);

        // Converts 68dp to pixels once, for example 204px on a screen with a 3x density.
        gradientOffset = com.github.lzyzsd.circleprogress.Utils.dp2px(getResources(), 68);
        gradientView = findViewById(R.id.gradient);

        dragView = findViewById(R.id.dragView);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Temporary panel height of half the screen. The one-shot global-layout listener below
        // replaces it once the name field has been measured.
        slidingPanel.setPanelHeight(getScreenHeight() / 2);

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // slideOffset runs from 0 (collapsed) to 1 (expanded), so the name field and photo
                // fade out as the panel rises; at 0.25 they are 75% opaque.
                nameInput.setAlpha(1 - slideOffset);
                profileIcon.setAlpha(1 - slideOffset);
                // The gradient tracks the drag view's current top, so its height is recomputed on
                // every slide event.
                MyProfileActivity.this.updateGradientHeight(dragView.getY());
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                    SlidingUpPanelLayout.PanelState newState) {
            }
        });

        // swallows clicks so they do not reach the views below
        findViewById(R.id.click_catcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        GendersDictionary gendersDictionary = GendersDictionary.getInstance(getApplicationContext());
        // The presenter receives this activity as its AvatarView, and all screen updates come back
        // through the overridden callbacks below.
        presenter = new EditProfilePresenter(this, gendersDictionary);
        initViews();

        presenter.onViewCreated();

        // The transparent catcher over the language rows sends taps to the presenter, which calls
        // back to open a language picker.
        addLanguageClickCatcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onLanguagePickerRequested();
            }
        });

        addLanguageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onProfileLoaded();
            }
        });

        // Shared display format for birthdays. It is used by setTimestamp and the picker callback,
        // and getLanguage returns text in this form.
        dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        // The scratch photo file goes to external storage only when it is mounted for read and
        // write; otherwise internal storage is used.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            tempPhotoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
        }

        // Runs once after the first layout and sizes the panel so that its top sits 24dp below the
        // name field. For example, a layout height of 1800px, a field at Y 300 with height 100 and
        // 24dp = 72px give a panel height of 1800 − 472 = 1328px.
        nameInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layout passes do not resize the
                // panel again.
                nameInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float inputViewY = nameInput.getY() + nameInput.getMeasuredHeight() + AppUtils.dpToPx(24, MyProfileActivity.this);
                slidingPanel.setPanelHeight(slidingPanel.getMeasuredHeight() - (int) inputViewY);
            }
        });
    }

    /**
     * Sets the gradient's height to headerHeight + gradientOffset, truncated to an int. For
     * example, a drag view top of 500.7px and an offset of 204px give 704px. setLayoutParams is
     * called on every slide so the new height is applied.
     */
    private void updateGradientHeight(float headerHeight) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gradientView.getLayoutParams();
        int gradientHeight = (int) (headerHeight + gradientOffset);
        if (layoutParams.height != gradientHeight) {
            layoutParams.height = gradientHeight;
        }
        gradientView.setLayoutParams(layoutParams);
    }

    /**
     * Returns the default display's height in pixels as reported by Display.getSize, which sets
     * the first panel height.
     */
    private int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Installs the layout toolbar as the action bar and shows the Up arrow. Up taps arrive in
     * onOptionsItemSelected as android.R.id.home.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.include_toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    /**
     * Loads the image at imageUrl into profileIcon and, on success, keeps its bitmap in
     * photoBitmap so captureBitmap has a value even if no new photo is picked. It also wires the
     * photo tap: on Android 6 and later both storage permissions must already be granted to open
     * the picker; otherwise they are requested with code 11 and handled in
     * onRequestPermissionsResult.
     */
    @Override
    public void setCaption(String imageUrl) {
        ImageLoader.getInstance().loadProfileImage(imageUrl, profileIcon, new Callback() {

            @Override
            public void onSuccess() {
                photoBitmap = ((BitmapDrawable) profileIcon.getDrawable()).getBitmap();
            }

            @Override
            public void onError(Exception e) {
            }
        });

        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean readPermission = ContextCompat.checkSelfPermission(MyProfileActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    boolean writePermission = ContextCompat.checkSelfPermission(MyProfileActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                    if (readPermission && writePermission) {
                        openImagePicker();

                    } else {
                        ActivityCompat.requestPermissions(MyProfileActivity.this,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                    }
                } else {
                    openImagePicker();
                }
            }
        });

    }

    /**
     * Asks any app to return image content. The result comes back in onActivityResult as request
     * code 1.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the stored birthday, if any, and rebuilds the picker. The picker opens on that date,
     * or on year 1990, month index 0, day 1 when there is none. Its range runs from year 1900,
     * month 0, day 1 up to today's date minus three years, so no birthday younger than three years
     * can be picked.
     */
    @Override
    public void setTimestamp(Long birthdayTimestamp) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.YEAR, -3);
        int year = 1990;
        int month = 0;
        int day = 1;
        int yearMax = calendar.get(Calendar.YEAR);
        int monthMax = calendar.get(Calendar.MONTH);
        int dayMax = calendar.get(Calendar.DAY_OF_MONTH);

        if (birthdayTimestamp != null) {
            birthdayText.setText(dateFormat.format(birthdayTimestamp));
            // The date parts are taken by formatting the timestamp with single-field patterns in
            // the default time zone. This matches how dateFormat renders the shown text.
            year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault()).format(birthdayTimestamp));
            // the picker works with zero-based months
            month = Integer.parseInt(new SimpleDateFormat("MM", Locale.getDefault()).format(birthdayTimestamp)) - 1;
            day = Integer.parseInt(new SimpleDateFormat("dd", Locale.getDefault()).format(birthdayTimestamp));
        }

        birthdayPicker = new DatePickerBuilder()
                .context(this)
                .callBack(dateSetListener)
                .spinnerTheme(R.style.DatePickerSpinner)
                .defaultDate(year, month, day)
                .minDate(1900, 0, 1)
                .maxDate(yearMax, monthMax, dayMax)
                .build();

        // The birthday row opens the picker built above. A later call to setTimestamp replaces the
        // picker the listener shows.
        birthdayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The window size is overridden right after show: the width wraps its content and
                // the height is fixed at 600dp converted to pixels.
                birthdayPicker.show();
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();

                params.copyFrom(birthdayPicker.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = AppUtils.dpToPx(600, MyProfileActivity.this);
                birthdayPicker.getWindow().setAttributes(params);

            }
        });
    }

    /**
     * Opens SelectLanguagesActivity in the mode chosen by true, with the given list preselected.
     * The chosen array returns as request code 3002 under "selected_langs".
     */
    @Override
    public void showImages(List<String> selectedImages) {
        startActivityForResult(SelectLanguagesActivity.launcher.createIntent(this, true, selectedImages), 3002);
    }

    /**
     * Puts the text into the name field and moves the cursor to its end.
     */
    @Override
    public void showImageUrl(String imageUrl) {
        nameInput.setText(imageUrl);
        nameInput.setSelection(imageUrl.length());
    }

    /**
     * Fills the gender spinner with the given list and preselects the entry equal to sex. The
     * selection listener then colours the selected text: the gender hint string gets the muted
     * colour chat_title_time, and any real choice gets a dark translucent colour.
     */
    @Override
    public void showRecipients(String sex, final List<String> genders) {
        ArrayAdapter<String> genderArrayAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item,
                genders);
        genderArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderArrayAdapter);
        int spinnerPosition = genderArrayAdapter.getPosition(sex);
        genderSpinner.setSelection(spinnerPosition);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    // The spinner's first child is the view showing the current selection, so
                    // recolouring it changes how the selected value looks.
                    TextView textView = (TextView) parent.getChildAt(0);
                    if (textView != null) {
                        if (textView.getText().toString().equals(getString(R.string.register_hint_select_your_gender))) {
                            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.chat_title_time));
                        } else {
                            ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#b300003f"));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void showEmptyState() {

    }

    @Override
    public void hideProgress() {
    }

    /**
     * Fills the read-only account rows from preferences: the current user id always, and then
     * either the phone (when the stored email is the empty string) or the email, hiding the other
     * row.
     */
    @Override
    public void showProgress() {
        drotrIdText.setText(AppPreferences.getCurrentUser(this));
        String email = AppPreferences.getUserEmail();
        String phone = AppPreferences.getUserPhone();
        if (email.equals("")) {
            phoneText.setText(phone);
            emailContainer.setVisibility(View.GONE);
        } else {
            emailText.setText(email);
            phoneContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Back is routed to the presenter instead of finishing directly, so closing the screen is up
     * to the presenter.
     */
    @Override
    public void onBackPressed() {
        presenter.onCancelClicked();
    }

    /**
     * Up and the save item both go to the presenter. Every item is reported as handled, including
     * ones neither branch matches.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            presenter.onCancelClicked();
        }
        if (item.getItemId() == R.id.save_profile_data) {
            presenter.onSaveClicked();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts DrotrService_ on every resume, not only on first creation.
        startService(new Intent(this, DrotrService_.class));
    }

    /**
     * Only request code 11 from the photo tap is handled. Only grantResults[0], the read
     * permission in request order, decides whether the picker opens; a denial shows a long toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                Toast.makeText(this, R.string.no_permission_storage, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch below needs RESULT_OK, so a cancelled picker or crop leaves the screen
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Country picker result: the country code string goes to the presenter, which is expected
        // to call showContact.
        if (requestCode == 1018) {
            if (data != null) {
                String code = data.getStringExtra("country_code");
                presenter.onCountryChanged(code);
            }
        } else if (requestCode == 1) {
            if (data != null && data.getData() != null) {
                try {
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());

                    if (inputStream != null) {
                        // The picked content overwrites any earlier copy in tempPhotoFile before
                        // going to the crop screen, whose result comes back as request code 3.
                        try {
                            // The nested finally blocks close both streams even when the copy
                            // throws. Any exception, including a missing file, ends in the catch
                            // below with an error toast.
                            FileOutputStream outputStream = new FileOutputStream(tempPhotoFile);
                            try {
                                FileUtils.copyStream(inputStream, outputStream);
                            } finally {
                                outputStream.close();
                            }
                        } finally {
                            inputStream.close();
                        }

                        // Cropping starts only after the copy has finished, so the crop screen
                        // reads a complete file.
                        ImageUtils.startCrop(this, tempPhotoFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.unchecked_error, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 3) {
            // Crop result: photoChanged is set before the bitmap is checked, so getImageFile
            // returns tempPhotoFile from now on. The bitmap is requested at profileIcon's current
            // pixel size.
            photoChanged = true;
            photoBitmap = ImageUtils.getCroppedBitmap(data, profileIcon.getWidth(), profileIcon.getHeight());
            if (photoBitmap != null) profileIcon.setImageBitmap(photoBitmap);
        } else if (requestCode == 3002) {
            // 3002 carries the additional languages as a string array and 3001 carries the single
            // native language; both go to the presenter.
            presenter.onAdditionalLanguagesChanged(data.getStringArrayExtra("selected_langs"));
        } else if (requestCode == 3001) {
            presenter.onNativeLanguageChanged(data.getStringExtra("selected_lang"));
        }
    }

    /**
     * Shows the native language with its parenthesised part highlighted and makes both language
     * rows visible.
     */
    @Override
    public void setTitle(String nativeLanguage) {
        AppUtils.highlightParentheses(nativeLanguage, mainLanguageText);
        mainLanguageText.setVisibility(View.VISIBLE);
        addLanguageText.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the country picker. Its result arrives as request code 1018 with the code in
     * "country_code".
     */
    @Override
    public void hideKeyboard() {
        startActivityForResult(SelectCountryActivity.launcher.createIntent(this), 1018);
    }

    /**
     * Opens the language picker in the mode chosen by false, with only the given language
     * preselected; the choice returns as request code 3001.
     */
    @Override
    public void showError(String nativeLanguage) {
        List<String> selectedAvatars = new ArrayList<>();
        selectedAvatars.add(nativeLanguage);
        startActivityForResult(SelectLanguagesActivity.launcher.createIntent(this, false, selectedAvatars), 3001);
    }

    @Override
    public String getCaption() {
        return nameInput.getText().toString();
    }

    /**
     * Shows the country name and loads the flag through Picasso, using code as the load path.
     */
    @Override
    public void showContact(String code, String name) {
        countryNameText.setText(name);
        Picasso.get().load(code).into(countryIcon);
    }

    /**
     * Returns photoBitmap, which is null until an image has loaded or a crop has returned.
     */
    @Override
    public Bitmap captureBitmap() {
        if (photoBitmap != null) {
            return photoBitmap;
        } else {
            return null;
        }
    }

    @Override
    public File getImageFile() {
        if (photoChanged) {
            return tempPhotoFile;
        }
        return null;
    }

    /**
     * This is the same string the spinner listener compares against to pick the hint colour.
     */
    @Override
    public String getGenderHint() {
        return getString(R.string.register_hint_select_your_gender);
    }

    /**
     * Text of the selected gender item. It relies on showRecipients having set the adapter,
     * because getSelectedItem has nothing to return before that.
     */
    @Override
    public String getDisplayName() {
        return genderSpinner.getSelectedItem().toString();
    }

    /**
     * Returns the birthday exactly as shown, in dd MMM yyyy form, or the empty string when nothing
     * is shown.
     */
    @Override
    public String getLanguage() {
        String birthdayTimestamp;
        if (birthdayText.getText() != null && !birthdayText.getText().toString().isEmpty()) {
            birthdayTimestamp = birthdayText.getText().toString();
        } else {
            birthdayTimestamp = "";
        }
        return birthdayTimestamp;
    }

    @Override
    public void setCropSize(int width, int height) {
        Toast.makeText(this, width, height).show();
    }

    /**
     * Shows the additional languages with every parenthesised part highlighted, and hides the row
     * when the text is null or empty.
     */
    @Override
    public void setHint(String secondLanguage) {
        addLanguageText.setText(secondLanguage);
        AppUtils.highlightAllParentheses(secondLanguage, addLanguageText);

        if (StringUtils.isEmpty(secondLanguage)) {
            addLanguageText.setVisibility(View.GONE);
        } else {
            addLanguageText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Looks up the views used by the callbacks. The email and phone rows are disabled so they stay
     * read-only, and a tap on the country row is passed to the presenter's onAddLanguagesClicked.
     */
    private void initViews() {
        initToolbar();
        drotrIdText = (TextView) findViewById(R.id.tv_drotr_id);
        profileIcon = (ImageView) findViewById(R.id.my_profile_user_icon);
        birthdayText = (TextView) findViewById(R.id.tv_birthday_text);
        nameInput = (EditText) findViewById(R.id.et_profile_name);
        mainLanguageText = (TextView) findViewById(R.id.tv_main_lang);
        addLanguageText = (TextView) findViewById(R.id.tv_add_lang);
        addLanguageClickCatcher = findViewById(R.id.fl_profile_lang_click_catcher);
        birthdayContainer = findViewById(R.id.fl_profile_birthday_container);
        emailContainer = findViewById(R.id.fl_main_email_container);
        phoneContainer = findViewById(R.id.fl_main_phone_container);
        addLanguageContainer = findViewById(R.id.fl_profile_add_lang_container);
        genderSpinner = (Spinner) findViewById(R.id.sp_profile_gender_spinner);
        emailText = (TextView) findViewById(R.id.tv_main_email);
        emailText.setEnabled(false);
        phoneText = (TextView) findViewById(R.id.tv_main_phone);
        phoneText.setEnabled(false);
        View countryContainer = findViewById(R.id.fl_country_chosen_container);
        countryNameText = (TextView) findViewById(R.id.tv_country);
        countryIcon = (ImageView) findViewById(R.id.iv_country_chosen_icon);
        countryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAddLanguagesClicked();
            }
        });
    }

    /**
     * After finishing, the keyboard is hidden using the panel's window token, and the slide
     * animation replaces the default exit transition.
     */
    @Override
    public void finish() {
        super.finish();
        AppUtils.hideKeyboard(this, slidingPanel.getWindowToken());
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Drops the picker reference when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        birthdayPicker = null;
    }
}
