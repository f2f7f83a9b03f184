/*
 * Runs the chat backup screen, where users export chats to a chosen directory or import them from
 * a chosen .zip file. The export and import buttons log an analytics event and hand off to an
 * UploadPresenter, which is given this activity as its UploadView. The hideDownloadProgress and
 * hideUploadProgress callbacks open a directory chooser or a .zip file chooser in
 * fl_chooser_container, and the chosen path goes back to the presenter. refreshButtons checks the
 * storage and contacts permissions and calls presenter.dispatchPending either at once or after
 * onRequestPermissionsResult reports that all were granted. One shared progress dialog and short
 * toasts report progress and results.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.Manifest.permission;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.mvp.upload.UploadPresenter;
import com.jalranex.droidtranslator.presentation.mvp.upload.UploadView;
import com.jalranex.droidtranslator.presentation.ui.dialog.FileChooserDialog;
import com.jalranex.droidtranslator.util.AnalyticsTracker;

import ir.sohreco.androidfilechooser.ExternalStorageNotAvailableException;
import ir.sohreco.androidfilechooser.FileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupChatsActivity extends AppCompatActivity implements UploadView {
	private UploadPresenter presenter;
	/**
	 * Shared by the import and the backup progress, each of which sets its own title and message;
	 * it is not cancelable, so it stays up until hideProgress dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Rooted at the external storage directory, limited to directories, and given a select
	 * listener that holds this activity.
	 */
	private FileChooserDialog fileListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_backup_chats_layout);
		setupToolbar();

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		presenter = new UploadPresenter(this);
		// Looked up here because showChooser, hideChooser and onBackPressed all read or toggle its
		// visibility.
		chooserContainer = findViewById(R.id.fl_chooser_container);
		File home = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		fileListAdapter = new FileChooserDialog(this, home);

		fileListAdapter.setDirectoriesOnly(true);
		fileListAdapter.addListener(new BackupChatsFileSelectListener(BackupChatsActivity.this));
	}

	/**
	 * Takes a View so a layout onClick can call it; logs the export event before the presenter
	 * starts.
	 */
	public void onExportChatsClicked(View view) {
		AnalyticsTracker.getInstance().sendEvent("settings", "Export chats", "BackupChatsActivity");
		presenter.beginDownload();
	}

	public void onImportChatsClicked(View view) {
		AnalyticsTracker.getInstance().sendEvent("settings", "Import chats", "BackupChatsActivity");
		presenter.beginUpload();
	}

	private void setupToolbar() {

		Toolbar toolbar = (Toolbar) findViewById(R.id.backup_chats_toolbar);
		toolbar.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		TextView toolbarTitle = (TextView) findViewById(R.id.login_toolbar_title);
		toolbarTitle.setText(R.string.backup_chats);

		// Goes through onBackPressed so that an open chooser is closed before the screen is left.
		toolbar.setNavigationOnClickListener((View view) -> {
			onBackPressed();
		});

	}

	public static void launch(Context context) {
		context.startActivity(new Intent(context, BackupChatsActivity.class));
	}

	/**
	 * Opens a single-selection file chooser that lists only .zip files; the chosen file is handed
	 * to presenter.applyAvatar.
	 */
	@Override
	public void hideUploadProgress() {
		try {
			Fragment chooserFragment = new FileChooser.Builder(FileChooser.ChooserType.FILE_CHOOSER, (String key) -> {
				hideChooser();
				presenter.applyAvatar(Uri.parse("file://" + key));
			}).setMultipleFileSelectionEnabled(false)
					.setFileFormats(new String[]{".zip"})
					.setListItemsTextColor(R.color.dim_black)
					.setPreviousDirectoryButtonIcon(R.drawable.ic_prew_directory)
					.setDirectoryIcon(R.drawable.ic_dir_chooser)
					.setFileIcon(R.drawable.ic_file_chooser)
					.build();
			showChooser(chooserFragment);
		} catch (ExternalStorageNotAvailableException e) {
			// With no external storage there is nothing to pick, so the import-failed toast is
			// shown instead.
			showSaveError();
		}
	}

	/**
	 * Chooser that is currently shown, kept so that hideChooser can remove it; it is null while
	 * none is open.
	 */
	private Fragment chooserFragment;
	private View chooserContainer;

	/**
	 * commitAllowingStateLoss lets the chooser open even when a presenter callback arrives after
	 * the activity state was saved.
	 */
	private void showChooser(Fragment f) {
		this.chooserFragment = f;
		chooserContainer.setVisibility(View.VISIBLE);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fl_chooser_container, f, "CHOOSER_TAG")
				.commitAllowingStateLoss();
	}

	private void hideChooser() {
		if (chooserContainer != null && chooserContainer.getVisibility() != View.GONE) {
			chooserContainer.setVisibility(View.GONE);
		}
		// Cleared after removal so a second hide, such as a back press followed by cancel, does no
		// more work.
		if (chooserFragment != null) {
			getSupportFragmentManager()
					.beginTransaction()
					.remove(chooserFragment)
					.commit();
			chooserFragment = null;
		}
	}

	@Override
	public void onBackPressed() {
		// While a chooser is visible, back closes it and leaves the activity open.
		if (chooserContainer != null && chooserContainer.getVisibility() != View.GONE) {
			hideChooser();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Opens a directory chooser whose select button passes the chosen path to
	 * presenter.onPathSelected; if storage is unavailable, the export-failed toast is shown.
	 */
	@Override
	public void hideDownloadProgress() {
		try {
			Fragment chooserFragment = new FileChooser.Builder(FileChooser.ChooserType.DIRECTORY_CHOOSER, (key) -> {
				hideChooser();
				presenter.onPathSelected(key);
			}).setListItemsTextColor(R.color.dim_black)
					.setSelectDirectoryButtonText(getString(R.string.select_directory))
					.setSelectDirectoryButtonBackground(R.color.azure)
					.setSelectDirectoryButtonTextColor(android.R.color.white)
					.setPreviousDirectoryButtonIcon(R.drawable.ic_prew_directory)
					.setDirectoryIcon(R.drawable.ic_dir_chooser)
					.build();
			showChooser(chooserFragment);

		} catch (ExternalStorageNotAvailableException e) {
			e.printStackTrace();
			showFileError();
		}
	}

	@Override
	public void refreshButtons() {
		// Below Android M the permissions are granted at install time, so the pending action runs
		// straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean requestLocalAccess = false;
			boolean requestWriteAccess = false;
			boolean requestContactsAccess = false;
			List<String> needAccess = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				requestContactsAccess = true;
			}
			if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestWriteAccess = true;
			}
			if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestLocalAccess = true;
			}

			if (requestWriteAccess) {
				needAccess.add(permission.WRITE_EXTERNAL_STORAGE);
			}
			if (requestContactsAccess) {
				needAccess.add(permission.READ_CONTACTS);
			}
			if (requestLocalAccess) {
				needAccess.add(permission.READ_EXTERNAL_STORAGE);
			}

			if (needAccess.size() > 0) {
				// Request code 9000 must match the case in onRequestPermissionsResult; for
				// example, with only READ_CONTACTS missing, the array is just that one permission.
				ActivityCompat.requestPermissions(this, needAccess.toArray(new String[needAccess.size()]), 9000);
			}

			// The pending action runs here only if all three permissions were already held;
			// otherwise it waits for the permission result.
			if (!requestWriteAccess && !requestLocalAccess && !requestContactsAccess) {
				presenter.dispatchPending();
			}
		} else {
			presenter.dispatchPending();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for any other request code are ignored.
		switch (requestCode) {
			case 9000: {
				boolean ok = grantResults.length > 0;
				// Any denial drops the pending action. An empty grantResults also drops it.
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						ok = false;
						break;
					}
				}
				if (ok) {
					presenter.dispatchPending();
				}
			}
		}
	}

	/**
	 * Import progress; it shares the dialog with showResolvingFile, which replaces the title and
	 * message.
	 */
	@Override
	public void showApplyingAvatar() {
		progressDialog.setTitle(R.string.import_chat);
		progressDialog.setMessage(getString(R.string.import_processing));
		progressDialog.show();
	}

	@Override
	public void showAvatar(Uri uri) {
		// Offers the file at the given URI to any app that accepts application/zip through a
		// system chooser.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("application/zip");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.chooser_title_share_file)));
	}

	@Override
	public void showResolvingFile() {
		progressDialog.setTitle(R.string.backup_chats);
		progressDialog.setMessage(getString(R.string.backup_processing));
		progressDialog.show();
	}

	/**
	 * Shows a short toast that the import succeeded.
	 */
	@Override
	public void refreshUsers() {
		Toast.makeText(this, R.string.import_successful, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a short toast that the export succeeded.
	 */
	@Override
	public void clearErrors() {
		Toast.makeText(this, R.string.export_successful, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showFileError() {
		Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showSaveError() {
		Toast.makeText(this, R.string.import_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showOwnershipError() {
		Toast.makeText(this, R.string.wrong_backup, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The null check guards against a call before onCreate has created the dialog.
	 */
	@Override
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void onCancelChooserClicked(View view) {
		hideChooser();
	}

	@Override
	protected void onDestroy() {
		// The presenter's run is called before the framework finishes destroying the activity.
		presenter.run();
		super.onDestroy();
	}
}
