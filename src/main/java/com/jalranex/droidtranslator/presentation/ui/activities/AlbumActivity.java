/*
 * Lists the images or videos of one media bucket in a three-column grid, lets the user pick items
 * into a five-column strip above it, and sends the picks to a peer. A CursorLoader queries
 * MediaStore, filtered by bucket name, and feeds GalleryCursorAdapter. That adapter reports picks
 * through the PairListener callbacks, which edit chosenImages, the list handed to
 * ChosenImagesAdapter. updateCounter keeps the toolbar counter and the confirm item in step with
 * that list. Confirming computes the total file size off the main thread, then a dialog posts
 * SendFileRequest events on EventBus.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.PairListener;
import com.jalranex.droidtranslator.model.events.messaging.SendFileRequest;
import com.jalranex.droidtranslator.presentation.ui.adapters.ChosenImagesAdapter;
import com.jalranex.droidtranslator.presentation.ui.adapters.GalleryCursorAdapter;
import com.jalranex.droidtranslator.presentation.ui.controls.decor.GridSpacingItemDecoration;
import com.jalranex.droidtranslator.presentation.ui.dialog.ConfirmSendingDialog;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Meant to be started through createIntent, which targets AlbumActivity_; that subclass binds the
 * view fields and calls setupViews after each setContentView.
 */
public class AlbumActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        PairListener {

    private static final String TAG = "TAG_" + AlbumActivity.class.getSimpleName();
    private static final String EXTRA_BUCKET = "AlbumActivity.Extra_Bucket";
    private static final String EXTRA_TYPE = "AlbumActivity.Extra_Type";
    private static final String EXTRA_PEER_ID = "AlbumActivity.Extra_Peer_Id";

    private static final int THUMB_CHOSEN_COLUMN_NUM = 5;
    private static final int THUMB_ALBUM_COLUMN_NUM = 3;
    private static final int SPACE_SIDES_MARGIN_DP = 5;

    /**
     * Package-private so that AlbumActivity_, in the same package, can assign them from the
     * inflated layout.
     */
    LinearLayout parentLayout;
    RecyclerView chosenRecyclerView;
    RecyclerView imagesRecyclerView;
    private TextView titleView;
    private TextView counterView;
    private Toolbar toolbar;

    private GalleryCursorAdapter imagesAdapter;
    private ChosenImagesAdapter chosenAdapter;
    private GridLayoutManager gridLayoutManager;
    private Menu menu;

    private String bucket;
    /**
     * Holds a pixel width from computeColumnWidth, not a number of columns; both setup methods set
     * it from the three-column album value.
     */
    private int columnCount;
    private int mediaType;
    private String peerId;
    /**
     * Passed to chosenAdapter, and each change to it is followed by the matching notify call on
     * that adapter; it is created in setupChosenRecycler.
     */
    private List<String> chosenImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_layout);
        peerId = getIntent().getStringExtra(EXTRA_PEER_ID);
        // The intent extra wins; the bucket saved in onSaveInstanceState is used only when the
        // intent does not carry one.
        if (getIntent().hasExtra(EXTRA_BUCKET)) {
            bucket = getIntent().getStringExtra(EXTRA_BUCKET);
        }
        if (bucket == null && savedInstanceState != null) {
            bucket = savedInstanceState.getString(EXTRA_BUCKET);
        }
        // Without this extra, mediaType keeps its default of 0, so onCreateLoader takes the video
        // branch.
        if (getIntent().hasExtra(EXTRA_TYPE)) {
            mediaType = getIntent().getIntExtra(EXTRA_TYPE, 1);
        }
        // Results arrive in onLoadFinished, which swaps the cursor into imagesAdapter; setupViews,
        // run from AlbumActivity_, creates that adapter.
        getLoaderManager().initLoader(3, null, this);
    }

    /**
     * setupImagesRecycler must run before setupDecoration, which sets the image side and corner
     * radius on imagesAdapter.
     */
    void setupViews() {
        setupImagesRecycler();
        setupChosenRecycler();
        setupToolbar(bucket);
        setSupportActionBar(toolbar);
        setupDecoration();
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again, so a load that
     * finished earlier still shows. With 2 of 30 items chosen, the counter reads "2/30" and
     * confirm is shown. With none chosen, it reads "30", confirm is hidden and the counter gets
     * 20dp of right padding.
     */
    private void updateCounter() {
        if (menu != null){
            MenuItem confirmMenu = menu.findItem(R.id.confirm);
            StringBuilder builder = new StringBuilder();
            if (chosenImages.size() > 0) {
                builder.append(chosenImages.size()).append("/").append(imagesAdapter.getItemCount());
                counterView.setPadding(0, 0, 0, 0);
                confirmMenu.setVisible(true);
            } else {
                confirmMenu.setVisible(false);
                counterView.setPadding(0, 0, AppUtils.dpToPx(20, this), 0);
                builder.append(imagesAdapter.getItemCount());
            }
            counterView.setText(builder.toString());
        }
    }



    private void setupToolbar(String name) {
        toolbar = findViewById(R.id.gallery_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        titleView = findViewById(R.id.gallery_toolbar_title);
        titleView.setText(name);
        counterView = findViewById(R.id.gallery_toolbar_counter);
        counterView.setVisibility(View.VISIBLE);

    }

    private void setupChosenRecycler() {
        columnCount = computeColumnWidth(THUMB_ALBUM_COLUMN_NUM);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chosenRecyclerView.getLayoutParams();
        params.height = computeColumnWidth(THUMB_CHOSEN_COLUMN_NUM) * 2;
        chosenRecyclerView.setLayoutParams(params);
        // Because this runs after setupImagesRecycler, the gridLayoutManager field ends up holding
        // the chosen strip's manager.
        gridLayoutManager = new GridLayoutManager(this, THUMB_CHOSEN_COLUMN_NUM);
        chosenRecyclerView.setLayoutManager(gridLayoutManager);
        // A fresh list is made on every setupViews call, so earlier picks are dropped together
        // with the old adapter.
        chosenImages = new ArrayList<>();
        chosenAdapter = new ChosenImagesAdapter(chosenImages, columnCount, mediaType);
        chosenRecyclerView.setAdapter(chosenAdapter);
    }

    private void setupImagesRecycler() {
        columnCount = computeColumnWidth(THUMB_ALBUM_COLUMN_NUM);
        gridLayoutManager = new GridLayoutManager(this, THUMB_ALBUM_COLUMN_NUM);
        imagesRecyclerView.setLayoutManager(gridLayoutManager);
        // Starts with no cursor until onImagesLoaded supplies one; this activity is passed as the
        // PairListener that receives picks.
        imagesAdapter = new GalleryCursorAdapter(this, null, columnCount, this, mediaType);
        imagesRecyclerView.setAdapter(imagesAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_BUCKET, bucket);
        super.onSaveInstanceState(outState);
    }

    private int computeColumnWidth(int columnCount) {
        return AppUtils.getPartialScreenWidth(getWindowManager().getDefaultDisplay(), columnCount);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_image_menu, menu);
        this.menu = menu;
        MenuItem confirmMenu = menu.findItem(R.id.confirm);
        // Forced onto the action bar but kept hidden until updateCounter sees at least one chosen
        // item.
        confirmMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        confirmMenu.setVisible(false);
        updateCounter();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items other than confirm, such as home-up, get the default handling; confirm with an
        // empty list is still consumed and does nothing.
        if (id != R.id.confirm) {
            return super.onOptionsItemSelected(item);
        }
        if (chosenImages.size() != 0) {
            sendSelectedImages();
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
        // String.valueOf turns a null bucket into the text "null", and the query then matches only
        // a bucket with that name.
        String[] selectionArgs = new String[]{String.valueOf(bucket)};
        String[] projection;
        Uri contentUri;

        // type 1 loads images, any other type loads videos
        if (mediaType == 1) {
            projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            projection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        // Rows come back newest first, by date taken.
        return new CursorLoader(this,
                contentUri,
                projection,
                selection,
                selectionArgs,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onImagesLoaded(loader, data);
    }

    /**
     * Swaps the cursor first so that updateCounter reads the item count of the new cursor.
     */
    public void onImagesLoaded(Loader<Cursor> loader, Cursor data) {
        imagesAdapter.swapCursor(data);
        updateCounter();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so the loader's data is no longer referenced after the reset.
        imagesAdapter.swapCursor(null);
    }

    /**
     * The path extra becomes the bucket name used in the loader's selection; the intent targets
     * AlbumActivity_ so that view binding and setupViews take place.
     */
    public static Intent createIntent(Context context, String path, int type, String peerId) {
        Intent intent = new Intent(context, AlbumActivity_.class);
        intent.putExtra(EXTRA_BUCKET, path);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_PEER_ID, peerId);
        return intent;
    }

    /**
     * Append the path, notify the adapter of the insertion at the last index, then refresh the
     * counter and confirm visibility.
     */
    @Override
    public void onSuccess(int id, String path) {
        chosenImages.add(path);
        chosenAdapter.notifyItemInserted(chosenImages.size() - 1);
        updateCounter();
    }

    @Override
    public void onError(int id, String path) {
        // Removes by index so the adapter can be told exactly which position disappeared; if a
        // path appears twice, only its first occurrence is removed.
        int chosenIndex = chosenImages.indexOf(path);
        chosenImages.remove(chosenIndex);
        chosenAdapter.notifyItemRemoved(chosenIndex);
        updateCounter();
    }

    private void setupDecoration() {
        int parentLayoutWidth = getResources().getDisplayMetrics().widthPixels;
        Log.d(TAG, "parentLayoutWidth = " + parentLayoutWidth);
        int spacing = (int) getResources().getDimension(R.dimen.gallery_images_margin_album);
        // The side margin is four times SPACE_SIDES_MARGIN_DP, that is 20dp, converted to pixels.
        int sideSpacing = AppUtils.dpToPx(SPACE_SIDES_MARGIN_DP * 4, this);
        int radius = (int) getResources().getDimension(R.dimen.gallery_images_corner_radius);
        // Screen width minus both side margins and twice the item spacing, split over three
        // columns. A 1080px screen with 60px sides and 24px spacing gives (1080 - 120 - 48) / 3 =
        // 304px per image.
        int imageSide = (parentLayoutWidth - sideSpacing * 2 - ((spacing) * 2)) / THUMB_ALBUM_COLUMN_NUM;
        imagesAdapter.setImageSide(imageSide);
        imagesAdapter.setCornerRadius(radius);
        imagesRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spacing, THUMB_ALBUM_COLUMN_NUM));
        Log.d(TAG, "imageSide = " + imageSide);

    }

    private void sendSelectedImages() {
        // The size sum runs on a computation thread, and its result is delivered on the main
        // thread, where the dialog can be shown.
        io.reactivex.Observable.just(chosenImages)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .map(AppUtils::getTotalFileSize)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showSendDialog);
    }

    private void showSendDialog(String totalSize) {

        ConfirmSendingDialog dialog = new ConfirmSendingDialog(this, chosenImages.size(), totalSize);
        dialog.setListener(new ConfirmSendingDialog.SendListener() {
            @Override
            public void onConfirm(boolean isCompressed) {
                // For videos, only the first chosen path is sent, with type 2; for images, one
                // request per path is posted, with type 8.
                if (mediaType == 2) {
                    AnalyticsTracker.getInstance().sendEvent("chat", "Send video from gallery", "GalleryFragment");
                    EventBus.getDefault().post(new SendFileRequest(chosenImages.get(0), peerId, 2));
                } else {
                    AnalyticsTracker.getInstance().sendEvent("chat",
                            chosenImages.size() > 1 ? "Send few images from gallery" : "Send one image from gallery", "GalleryFragment");
                    for (String path : chosenImages) {
                        EventBus.getDefault().post(new SendFileRequest(path, peerId, 8));
                    }
                }
                dialog.dismiss();
                // Both confirm and decline dismiss the dialog and then leave through
                // MyGalleryActivity's exit intent.
                startActivity(MyGalleryActivity.createExitIntent(AlbumActivity.this));
            }

            @Override
            public void onDecline() {
                dialog.dismiss();
                startActivity(MyGalleryActivity.createExitIntent(AlbumActivity.this));
            }
        });
        dialog.show();
    }
}
