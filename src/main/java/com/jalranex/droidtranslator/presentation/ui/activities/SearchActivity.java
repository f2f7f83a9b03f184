/*
 * Shows the search layout and, on API 23 and up, asks for read-storage permission as soon as it is
 * created. When the system says a rationale is due, an explanation dialog is shown first and the
 * request fires when that dialog is dismissed. A denial only shows a toast and nothing else
 * changes. The home (up) action behaves like Back.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;

public class SearchActivity extends AppCompatActivity {

    private static final int READ_EXTERNAL_STORAGE_PERMISSION = 16;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.primary);
        setContentView(R.layout.search_activity_layout);
        checkStoragePermission();
    }

    /**
     * Does nothing below M or when the permission is already held.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog mDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.need_permission_camera_title)
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage(R.string.need_permission_camera_message)
                            .setOnDismissListener(dialog -> {
                                // Fires on any dismissal, so OK and Back both lead to the request.
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_PERMISSION);
                            })
                            .create();
                    mDialog.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_PERMISSION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_PERMISSION:
                // An empty result array counts as denied. A grant needs no further action.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, R.string.no_permission_storage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up button, handled the same as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
