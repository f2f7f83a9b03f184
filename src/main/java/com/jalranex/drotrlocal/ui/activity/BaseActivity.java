/*
 * Provides shared behaviour for screens that use a toolbar with a custom title view, keyboard
 * helpers, toasts, confirm dialogs and two permission flows. Subclasses supply the layout through
 * getLayoutId and override the empty hooks startConversationActivity2 and
 * onStoragePermissionGranted. The audio flow goes from checkAudioPermissions through the
 * permission result (code 111) to checkInternetConnection. It then reaches the hook or the
 * internet dialog, whose Wi-Fi settings screen (code 2) comes back through onActivityResult for a
 * second check. The storage flow (code 45) ends in onStoragePermissionGranted or a denial toast.
 */
package com.jalranex.drotrlocal.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.logging.NetworkUtils;
import com.jalranex.drotrlocal.helper.CommonHelper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Built from the runtime class, so log lines carry the concrete subclass name rather than
     * BaseActivity.
     */
    private final String tag = getClass().getSimpleName();

    Toolbar toolbar;
    TextView titleView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; it is expected to contain
        // the tv_toolbar_title and main_toolbar_meetup views.
        setContentView(getLayoutId());
        // The repository is shared, so only the first activity created initializes it, using the
        // application context rather than this activity.
        if (DialogsRepository.instance().isNotInitialized()) {
            DialogsRepository.instance().init(getApplicationContext());
        }

        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.main_toolbar_meetup);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The built-in action bar title is hidden so that titleView is the only title shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    protected void setToolbarTitle(final String title) {
        // Null or empty titles are logged and ignored, so the toolbar keeps whatever title it
        // showed before.
        if (title == null || title.isEmpty()) {
            Logger.debug(tag, "trying to set empty title to toolbar");
            return;
        }
        titleView.setText(title);
    }

    protected abstract int getLayoutId();

    protected void hideKeyboard() {
        CommonHelper.hideKeyboard(this);
    }

    protected void showKeyboard(final EditText editText) {
        // Focus is moved first so the keyboard types into this field; a null field is still handed
        // to the helper.
        if (editText != null) {
            editText.requestFocus();
        }
        CommonHelper.showKeyboard(editText, this);
    }

    protected void checkAudioPermissions() {
        // On SDK 22 and above RECORD_AUDIO is checked at runtime; on 21 and below it is treated as
        // granted and the flow goes straight to the connection check.
        if (Build.VERSION.SDK_INT > 21) {
            int writeExternalStorageMode = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (writeExternalStorageMode != PackageManager.PERMISSION_GRANTED) {
                // When the platform asks for a rationale, an explanation dialog is shown first and
                // only its OK button sends the request; dismissing it sends none.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.access_to_audio_record)).setCancelable(true)
                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Request code 111 must match the case in
                                    // onRequestPermissionsResult that continues this flow.
                                    ActivityCompat.requestPermissions(BaseActivity.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            111);
                                    dialog.cancel();
                                }
                            });
                    android.support.v7.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            111);
                }
            } else {
                // Even with the permission granted, the hook runs only when
                // checkInternetConnection accepts the connection; otherwise the user is offered
                // Wi-Fi settings.
                if (checkInternetConnection()) {
                    startConversationActivity2();

                    Logger.debug("===== CHECK_PERMISSIONS_SUCCESS: ", "here was call to startConversationActivity() ");
                } else {
                    showInternetRequiredDialog();
                }

            }
        } else {
                if (checkInternetConnection()) {
                    startConversationActivity2();
                    Logger.debug("===== CHECK_PERMISSIONS_SUCCESS: ", "here was call to startConversationActivity() ");
                }else {
                    showInternetRequiredDialog();
                }
            }
        }

    /**
     * Empty hook that the audio flow calls once permission and connection both pass; subclasses
     * override it.
     */
    protected void startConversationActivity2() {}

    /**
     * Returns true only for Wi-Fi, or for mobile data that NetworkUtils reports as fast, showing a
     * toast in every connected case. For example, slow mobile data shows the slow toast and
     * returns false. A connection that is neither Wi-Fi nor mobile also shows the slow toast and
     * returns false, and no connection returns false with no toast.
     */
    public boolean checkInternetConnection(){
        if (NetworkUtils.isConnected(this)) {
            if (NetworkUtils.isWifi(this)) {
                Toast.makeText(this, getString(R.string.wifi_internet_connection), Toast.LENGTH_SHORT).show();
                return true;
            } else if (NetworkUtils.isMobile(this)) {
                if (NetworkUtils.isFastConnection(this)){
                    Toast.makeText(this, getString(R.string.mobile_internet_connection_fast), Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    Toast.makeText(this, getString(R.string.mobile_internet_connection_slow), Toast.LENGTH_SHORT).show();
                }
                return false;
            } else {
                Toast.makeText(this, getString(R.string.mobile_internet_connection_slow), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose; "yes" opens
     * Wi-Fi settings with request code 2, which onActivityResult handles, and "no" just closes it.
     */
    private void showInternetRequiredDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.internet_connection_is_required)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 2);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        android.support.v7.app.AlertDialog internetRequiredDialog = builder.create();
        internetRequiredDialog.show();
    }

    /**
     * Follows the same steps as checkAudioPermissions for WRITE_EXTERNAL_STORAGE with request code
     * 45, but on success calls onStoragePermissionGranted and makes no connection check.
     */
    protected void checkStoragePermission(final boolean forShare) {
        if (Build.VERSION.SDK_INT > 21) {
            int writeExternalStorageMode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeExternalStorageMode != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.access_to_external_storage_pdf)).setCancelable(true)
                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    ActivityCompat.requestPermissions(BaseActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            45);
                                    dialog.cancel();
                                }
                            });
                    android.support.v7.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            45);
                }
            } else {
                onStoragePermissionGranted();
            }
        } else {
            onStoragePermissionGranted();
        }
    }

    /**
     * Empty hook called once storage access is available; subclasses override it.
     */
    protected void onStoragePermissionGranted() {}

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Codes 45 and 111 match the requests sent above. An empty grantResults array counts as
        // denied: storage then shows a denial toast, while audio does nothing.
        switch (requestCode) {
            case 45: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onStoragePermissionGranted();
                } else {
                    showToast(getString(R.string.WRITE_EXTERNAL_STORAGE_WAS_DENIED));
                }
                break;
            }
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkInternetConnection()) {
                        startConversationActivity2();

                        Logger.debug("===== REQUEST_AUDIO_RECORD: ", "here was call to startConversationActivity() ");
                    } else {
                        showInternetRequiredDialog();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // Code 2 comes back from the Wi-Fi settings screen; resultCode is ignored and the
        // connection is simply checked again. Any other code is passed to super so that other
        // result handlers still receive it.
        switch (requestCode) {

            case 2:
                if (checkInternetConnection()) {

                    Logger.debug("===== REQUEST_ENABLE_INTERNET: ", "here was call to startConversationActivity() ");

                    startConversationActivity2();
                };
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    protected void showConfirmDialog(final int title, final int message,
                                     final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder alertDialogBuilder;
        // On SDK 21 and above the framework Material light alert theme is used; older versions get
        // the default dialog theme.
        if (Build.VERSION.SDK_INT >= 21) {
            alertDialogBuilder = new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        // Either listener may be null, in which case that button only closes the dialog.
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, yesListener)
                .setNegativeButton(R.string.no, noListener)
                .show();
    }

    public void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastResource(final int message) {
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();;
    }

    /**
     * Null views are skipped, so views that a layout may lack can be passed without checks.
     */
    protected void setClickListeners(final View.OnClickListener clickListener, final View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(clickListener);
            }
        }
    }

}
