/*
 * Collects a new user's profile (name, gender, native language, optional country and avatar) and
 * submits it as an account creation or update event on the EventBus. onCreate wires the views,
 * asks for contacts and storage permissions and starts DrotrService_. When contacts can be read,
 * the name and avatar are prefilled from the contact whose e-mail matches the login extra.
 * Country, language and avatar choices come back through onActivityResult into fields that
 * startClicked reads later. The activity is registered with EventBus only between onStart and
 * onStop, and a successful OnCreateAccount reply opens MainActivity in a fresh task.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.dicts.CountriesDictionary;
import com.jalranex.droidtranslator.model.dicts.GendersDictionary;
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary;
import com.jalranex.droidtranslator.model.events.account.CreateAccount;
import com.jalranex.droidtranslator.model.events.account.OnCreateAccount;
import com.jalranex.droidtranslator.model.events.account.UpdateAccount;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationActivity extends AppCompatActivity {

    public static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Request codes keep apart the results that arrive in onActivityResult and
     * onRequestPermissionsResult. A result with CROP_IMAGE_REQUEST_CODE is treated as the cropped
     * avatar.
     */
    private static final int GET_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    private static final int CROP_IMAGE_REQUEST_CODE = 3;
    private static final int READ_CONTACTS_PERMISSION = 10;
    private static final int STORAGE_REQUEST_PERMISSION = 11;
    private static final int SELECT_COUNTRY_REQUEST_CODE = 1018;
    private static final int SELECT_LANGUAGE_REQUEST_CODE = 3001;

    private ProgressDialog progressDialog = null;
    /**
     * Comes from the intent extra. It is matched against contact e-mails, used as the new User's
     * id and passed on to MainActivity. It stays null when the intent has no extras.
     */
    private String login = null;
    private final CountriesDictionary countriesDictionary = CountriesDictionary.getInstance();
    private Spinner genderSpinner = null;
    private EditText nameField = null;
    private ImageView avatarView = null;
    /**
     * Set only after a crop yields a bitmap, and read only to decide whether the avatar analytics
     * event is sent.
     */
    private boolean avatarChanged = false;
    /**
     * Temporary copy of the picked image that is sent with the account event. It stays null if no
     * image was ever picked.
     */
    private File photoFile;

    private TextView countryText;
    private ImageView countryIcon;

    private GendersDictionary gendersDictionary;
    private View langContainer;
    private TextView addLangView;
    private LanguagesDictionary languagesDictionary;
    private List<String> languageNames;
    /**
     * Lower-cased code from the country picker. While it is null, the user's country is left
     * unset.
     */
    private String countryCode;

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        DROTRApp application = (DROTRApp) getApplication();
        application.getTracker(DROTRApp.TrackerId.APP_TRACKER);
        trackRegistrationStart();

        final Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.primary);
        setContentView(R.layout.activity_registration);
        // Must run before requestContactsPermission, because loadContactInfo may run synchronously
        // from there and compares contact e-mails with login.
        readLoginExtra();

        bindCountryViews();
        bindGenderSpinner();
        bindLanguageViews();
        bindNameField();
        bindAvatarClick();
        bindStartButton();
        // Comes after bindNameField and bindAvatarClick because, when permission is already
        // granted, loadContactInfo writes into nameField and avatarView straight away.
        requestContactsPermission();
        startDrotrService();
    }

    /**
     * Sends one analytics event for each recognised auth type. Any other type sends nothing.
     */
    private void trackRegistrationStart() {
        switch (AppPreferences.getAuthType()) {
            case "email":
                AnalyticsTracker.getInstance().sendEvent("registration", "Phone Registration", "RegistrationFragment");
                break;
            case "phone":
                AnalyticsTracker.getInstance().sendEvent("registration", "E-mail Registration", "RegistrationFragment");
                break;
            case "facebook":
                AnalyticsTracker.getInstance().sendEvent("registration", "Facebook Registration", "RegistrationFragment");
                break;
            case "google":
                AnalyticsTracker.getInstance().sendEvent("registration", "Google Registration", "RegistrationFragment");
                break;
        }
    }

    @Subscribe
    public void handleRegistredEvent(OnCreateAccount registredEvent) {
        if(progressDialog != null) progressDialog.dismiss();

        if (registredEvent.isError()) {
            runOnUiThread(() -> {
                Log.d(TAG, "handleRegisterEvent error : " + registredEvent.getErrorMessage());
                Toast toast = Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.error) + " " + registredEvent.getErrorMessage(), Toast.LENGTH_LONG);
                toast.show();
            });
        } else {
            switch (AppPreferences.getAuthType()) {
                case "email":
                    AnalyticsTracker.getInstance().sendEvent("registration", "Successfull Phone Registration", "RegistrationFragment");
                    break;
                case "phone":
                    AnalyticsTracker.getInstance().sendEvent("registration", "Successfull E-mail Registration", "RegistrationFragment");
                    break;
                case "facebook":
                    AnalyticsTracker.getInstance().sendEvent("registration", "Successfull Facebook Registration", "RegistrationFragment");
                    break;
                case "google":
                    AnalyticsTracker.getInstance().sendEvent("registration", "Successfull Google Registration", "RegistrationFragment");
                    break;
            }

            Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
            intent.putExtra("com.jalranex.droidtranslator.login", login);
            // NEW_TASK together with CLEAR_TASK drops this activity and everything beneath it, so
            // Back from MainActivity cannot return to registration.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void startDrotrService() {
        Intent intent = new Intent(this, DrotrService_.class);
        startService(intent);
    }

    private void bindStartButton() {
        findViewById(R.id.btn_start).setOnClickListener(this::startClicked);
    }

    private void bindCountryViews() {
        View countryChosenContainer = findViewById(R.id.fl_country_chosen_container);
        countryText = (TextView) findViewById(R.id.tv_country);
        countryIcon = (ImageView) findViewById(R.id.iv_country_chosen_icon);

        // The chosen country comes back in onActivityResult under SELECT_COUNTRY_REQUEST_CODE.
        countryChosenContainer.setOnClickListener(v -> {
            Intent intent = SelectCountryActivity.launcher.createIntent(RegistrationActivity.this);
            startActivityForResult(intent, SELECT_COUNTRY_REQUEST_CODE);
        });
    }

    private void bindAvatarClick() {
        avatarView = (ImageView) findViewById(R.id.my_profile_user_icon);
        avatarView.setOnClickListener(view -> {

            // On API 23 and up, both storage permissions are requested when either is missing. The
            // picker is then opened from onRequestPermissionsResult, and only if the first result
            // (read) was granted. Below M, permissions are granted at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean readExternalStorageGranted = ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean writeExternalStorageGranted = ContextCompat.checkSelfPermission(RegistrationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (readExternalStorageGranted && writeExternalStorageGranted)
                    openImagePicker();
                else {
                    ActivityCompat.requestPermissions(RegistrationActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_REQUEST_PERMISSION);
                }
            } else
                openImagePicker();

        });
    }

    private void openImagePicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, GET_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void bindNameField() {
        nameField = (EditText) findViewById(R.id.et_profile_name);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error that validateInput set on the name as soon as the user edits
                // it.
                nameField.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                TextUtils.getTrimmedLength(s);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceBundle) {
        // The language click listener is detached once state is saved and reattached in
        // onPostResume, so a tap between those two points starts no picker.
        langContainer.setOnClickListener(null);
        super.onSaveInstanceState(saveInstanceBundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        langContainer.setOnClickListener(languageClickListener);
    }

    /**
     * The picked language comes back in onActivityResult under SELECT_LANGUAGE_REQUEST_CODE.
     */
    private View.OnClickListener languageClickListener = v -> {
        Intent intent = SelectLanguagesActivity.launcher.createIntent(RegistrationActivity.this, false, null);
        startActivityForResult(intent, SELECT_LANGUAGE_REQUEST_CODE);
    };

    /**
     * Returns one entry per dictionary language, in getLanguages order, with any parenthesised
     * text removed.
     */
    private List<String> buildLanguageNames() {
        List<String> langNames = new ArrayList<>();
        for (LanguagesDictionary.Lang lang : languagesDictionary.getLanguages()) {
            langNames.add(LanguagesDictionary.removeTextInParenthesises(lang.toString()));
        }
        return langNames;
    }

    /**
     * languagesDictionary has to be assigned before buildLanguageNames, which reads it.
     */
    private void bindLanguageViews() {
        langContainer = findViewById(R.id.fl_profile_main_lang_container);
        addLangView = (TextView) findViewById(R.id.tv_add_lang);
        languagesDictionary = LanguagesDictionary.getInstance(this);
        languageNames = buildLanguageNames();
        langContainer.setOnClickListener(languageClickListener);
    }

    /**
     * Fills the spinner from the genders dictionary. The listener colours the visible item: it
     * gets the chat_title_time colour while it still shows the select-your-gender hint, and black
     * once a real gender is shown.
     */
    private void bindGenderSpinner() {
        genderSpinner = (Spinner) findViewById(R.id.sp_profile_gender_spinner);
        gendersDictionary = GendersDictionary.getInstance(getApplicationContext());
        ArrayAdapter genderAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, gendersDictionary.getGenders());
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getChildAt(0) is the view showing the current selection. It can be absent before
                // the first layout pass, hence the null check.
                if (parent != null && parent.getChildAt(0) != null) {
                    if (((TextView) parent.getChildAt(0)).getText().toString().equals(getString(R.string.register_hint_select_your_gender)))
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.chat_title_time));
                    else
                        ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    private void readLoginExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            login = extras.getString("com.jalranex.droidtranslator.login");
        }
    }

    /**
     * On API 23 and up, a missing READ_CONTACTS permission leads to a request for four permissions
     * under one code. If the system says a rationale is due, the request waits until the
     * explanation dialog is dismissed, whether by OK or Back. If the permission is already held,
     * or the device is below M, contact info is loaded at once.
     */
    private void requestContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    AlertDialog mDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.need_permission_contacts_title)
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage(R.string.need_permission_contacts_message)
                            .setOnDismissListener(dialog -> {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
                                                Manifest.permission.WRITE_CONTACTS,
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        READ_CONTACTS_PERMISSION);
                            })
                            .create();
                    mDialog.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.WRITE_CONTACTS,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            READ_CONTACTS_PERMISSION);
                }
            } else {
                loadContactInfo();
            }
        } else {
            loadContactInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case READ_CONTACTS_PERMISSION:
                // grantResults[0] belongs to the first permission requested: READ_CONTACTS here
                // and READ_EXTERNAL_STORAGE for the storage request. An empty array counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContactInfo();
                } else {
                    Toast.makeText(this, R.string.no_permission_contacts, Toast.LENGTH_LONG).show();
                }
                break;
            case STORAGE_REQUEST_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    Toast.makeText(this, R.string.no_permission_storage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // Prefills the name and avatar from the contact whose e-mail matches the login
    private void loadContactInfo() {
        // Every e-mail row is scanned. When several rows match the login, later matches overwrite
        // name and bitmap, so the last match wins.
        String name = null;
        Bitmap bitmap = null;

        Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                null, null, null);

        if (emails != null && emails.moveToFirst()) {

            int emailIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            int contactIdIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);

            while (!emails.isAfterLast()) {
                String email = emails.getString(emailIndex);
                int contactId = emails.getInt(contactIdIndex);

                // equalsIgnoreCase(null) returns false, so a missing login never matches and
                // nothing is prefilled.
                if (email != null && email.equalsIgnoreCase(login)) {
                    name = loadContactName(contactId);
                    bitmap = loadContactPhoto(contactId);
                }
                emails.moveToNext();
            }
            emails.close();
        }

        // A display name containing '@' is cut to the text before the first '@', because
        // validateInput rejects names that contain '@'.
        if (name != null) {
            if (name.contains("@"))
                nameField.setText(name.split("@")[0]);
            else
                nameField.setText(name);
        }

        if (bitmap != null)
            avatarView.setImageBitmap(bitmap);
    }

    // Returns the contact photo drawn into a 100x100 bitmap with rounded corners
    private Bitmap loadContactPhoto(long _id) {
        Bitmap bitmap = null;
        Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id);
        try {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactPhotoUri);
            if (inputStream != null) {
                Bitmap photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // The shader is not scaled, so the 100x100 result shows the photo's top-left
                // 100x100 pixels, with 15-pixel corner radii. CLAMP repeats the edge pixels of a
                // smaller photo to fill the rest. The method returns null when the contact has no
                // photo stream or reading fails.
                bitmap = Bitmap.createBitmap(100, 100, photo.getConfig());
                Canvas canvas = new Canvas(bitmap);
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                final RectF rectF = new RectF(0, 0, 100, 100);
                canvas.drawRoundRect(rectF, 15, 15, paint);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Reads DISPLAY_NAME from the contact row with this id. It returns null when the row cannot be
     * found.
     */
    private String loadContactName(long _id) {
        String name = null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, _id);
        Cursor contact = getContentResolver().query(contactUri, null, null, null, null);
        if (contact != null && contact.moveToFirst()) {
            name = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            contact.close();
        }
        return name;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering only while started means handleRegistredEvent runs only between onStart and
        // onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code.
        if (resultCode != RESULT_OK) return;

        if (requestCode == GET_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (data != null && data.getData() != null) {
                try {
                    // The copy goes to external storage when it is mounted and to the app's files
                    // directory otherwise. The fixed name means each new pick overwrites the
                    // previous one.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        photoFile = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
                    } else {
                        photoFile = new File(getFilesDir(), "temp_photo.jpg");
                    }

                    // The picked content is copied to photoFile before the crop starts on that
                    // file. Any exception is logged, and the crop is not started if the failure
                    // happens before startCrop.
                    InputStream inputStream = getContentResolver().openInputStream(data.getData());
                    if (inputStream != null) {
                        FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                    }

                    ImageUtils.startCrop(this, photoFile);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == SELECT_COUNTRY_REQUEST_CODE) {
            if (data != null) {
                String selectedCode = data.getStringExtra("country_code");
                countryCode = selectedCode.toLowerCase();
                final String countryName = countriesDictionary.getCountryDisplayName(countryCode);
                countryText.setText(countryName);

                Picasso.get()
                        .load(flagUrl())
                        .into(countryIcon);
            }
        } else if (requestCode == SELECT_LANGUAGE_REQUEST_CODE) {
            // addLangView's text becomes the language's display name. validateInput and
            // startClicked later turn that text back into a two-letter code, so this text is the
            // only record of the chosen language.
            String langName = data.getStringExtra("selected_lang");
            if (langName != null) {
                String displayName = languagesDictionary.getLanguageDisplayName(langName);
                AppUtils.highlightParentheses(displayName, addLangView);
                addLangView.setError(null);
                addLangView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == CROP_IMAGE_REQUEST_CODE) {
            if (data != null) {
                // The crop result is decoded at the avatar view's current size. avatarChanged is
                // set only when a bitmap actually results.
                Bitmap image = ImageUtils.getCroppedBitmap(data, avatarView.getWidth(), avatarView.getHeight());
                if (image != null) {
                    avatarChanged = true;
                    avatarView.setImageBitmap(image);
                }
            }
        }
    }

    private String flagUrl() {
        return "file:///android_asset/flags/" + countryCode + ".png";
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * closes both.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Runs all three checks before returning, so every invalid field is marked at once and each
     * failure shows its own toast. A name is rejected when it is blank after trimming or contains
     * '@'. The language fails when addLangView's text maps to no two-letter code. The gender fails
     * when selectedGenderCode returns "".
     */
    private boolean validateInput() {

        boolean valid = true;

        // Check for a valid name.
        String name = nameField.getText().toString();
        name = name.trim();
        if (TextUtils.getTrimmedLength(name) <= 0 || name.contains("@")) {
            nameField.setError(getString(R.string.incorrectNameAlert));
            Toast.makeText(this, R.string.incorrectNameAlert, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // check language
        String langCode = languagesDictionary.getLanguageTwoCharCode(addLangView.getText().toString());

        if (langCode == null || langCode.isEmpty()) {
            addLangView.setError(getString(R.string.incorrectLangAlert));
            Toast.makeText(this, R.string.incorrectLangAlert, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // check gender
        if (selectedGenderCode().isEmpty()) {
            ((TextView) genderSpinner.getChildAt(0)).setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            Toast.makeText(this, R.string.register_hint_select_your_gender, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    /**
     * Reads the values before validating them. The name is sent as typed, surrounding spaces
     * included, because validateInput trims only its own copy.
     */
    public void startClicked(View v) {
        String name = nameField.getText().toString();
        String genderCode = selectedGenderCode();
        String langCode = languagesDictionary.getLanguageTwoCharCode(addLangView.getText().toString());

        if (!validateInput()) return;

        User user = new User(login);
        user.setOwner(true);
        user.setName(name);
        user.setGender(genderCode);
        user.setLanguage(langCode);

        // Country is optional, so it is set only if the picker returned one.
        if (countryCode != null)
            user.setCountry(countryCode);

        AnalyticsTracker.getInstance().sendEvent("profile", "SetName", "RegistrationActivity");
        AnalyticsTracker.getInstance().sendEvent("profile", "SetGender", "RegistrationActivity");
        AnalyticsTracker.getInstance().sendEvent("profile", "SetNativeLanguage", "RegistrationActivity");

        if (avatarChanged)
            AnalyticsTracker.getInstance().sendEvent("registration", "Set Avatar", "RegistrationFragment");

        // Indeterminate and cancelable, the dialog stays up until handleRegistredEvent dismisses
        // it.
        this.progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.user_creation), true, true);

        // UpdateAccount is posted instead of CreateAccount when AppPreferences reports an old
        // version. photoFile is set as soon as an image is copied, so the uncropped copy is sent
        // even if the crop was cancelled.
        if (!AppPreferences.isOldVersionExist(this)) {
            EventBus.getDefault().post(new CreateAccount(
                    user.getUserId(),
                    user.getName(),
                    user.getLanguage(),
                    user.getGender(),
                    user.getCountry(),
                    user.getAbout(),
                    user.getBirthdate(),
                    user.getAvatarLastUpdatedTime(),
                    photoFile
            ));
        } else {
            EventBus.getDefault().post(new UpdateAccount(
                    user.getUserId(),
                    user.getName(),
                    user.getLanguage(),
                    user.getGender(),
                    user.getCountry(),
                    user.getAbout(),
                    user.getBirthdate(),
                    user.getAvatarLastUpdatedTime(),
                    photoFile,
                    Collections.emptyList()
            ));
        }
    }

    /**
     * Maps the selected display name to its gender code. A null code, or one equal to the hint
     * text ignoring case, gives "", which validateInput treats as no gender chosen.
     */
    private String selectedGenderCode() {
        String genderName = genderSpinner.getSelectedItem().toString();
        final String genderCode = gendersDictionary.getGenderCode(genderName);
        String genderInDb = genderCode == null || genderCode.equalsIgnoreCase(getString(R.string.register_hint_select_your_gender)) ? "" : genderCode;
        return genderInDb;
    }
}
