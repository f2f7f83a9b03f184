/*
 * Lists media albums, images or videos depending on the position argument, in a two-column grid
 * backed by a cursor. newInstance returns the GalleryImageFragment subclass with a one-based
 * position and a peer id. onCreate reads both back and starts loader 1, whose query groups
 * external-storage media into albums, newest first. setupGrid, called by the subclass once the
 * views exist, builds the adapter that each loaded cursor is swapped into. Without read-storage
 * permission, onCreateLoader shows a toast and returns null.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.AlbumCursorAdapter;
import com.jalranex.droidtranslator.presentation.ui.controls.decor.GridSpacingItemDecoration;
import com.jalranex.droidtranslator.util.PermissionChecker;

@SuppressWarnings("deprecation")
public class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String logTag = "TAG_" + GalleryFragment.class.getSimpleName();

    RecyclerView recyclerView;

    RelativeLayout parentLayout;

    /**
     * One-based: 1 selects images, and any other value selects videos.
     */
    int position;

    /**
     * Peer id from the arguments, passed through to the adapter.
     */
    String peerId;

    private AlbumCursorAdapter galleryAdapter;
    private GridLayoutManager layoutManager;

    /**
     * Stores position + 1, so callers pass a zero-based index: 0 becomes 1 (images) and 1 becomes
     * 2 (videos).
     */
    public static GalleryFragment newInstance(int position, String peerId) {
        Log.d(logTag, "newInstance position = " + position + ", mPeerId = " + peerId);
        Bundle args = new Bundle();
        GalleryFragment fragment = new GalleryImageFragment();
        args.putInt("GalleryFragment.Extra_Key_Position", position + 1);
        args.putString("MyGalleryActivity.Extra_Contact_Login", peerId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no argument bundle, position stays 0, which the loader treats as videos; with a
            // bundle, a missing key defaults to 1.
            position = getArguments().getInt("GalleryFragment.Extra_Key_Position", 1);
            peerId = getArguments().getString("MyGalleryActivity.Extra_Contact_Login");
        }

        // initLoader reuses an existing loader with id 1 instead of creating a new one.
        getLoaderManager().initLoader(1, null, this);
        Log.d(logTag, "onCreate");
    }

    void setupGrid() {
        layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        int width = getResources().getDisplayMetrics().widthPixels;
        int margin = (int) getResources().getDimension(R.dimen.gallery_images_margin);
        // Each cell is half of the screen width minus the recycler view margin on both sides and
        // one gap between the columns. For example, 1080 px wide with a 16 px margin and an 8 px
        // gap gives (1080 − 32 − 8) / 2 = 520 px.
        int size = width - (int) getResources().getDimension(R.dimen.gallery_recyclerview_margin) * 2 - margin * 1;
        size /= 2;
        // The adapter starts with no cursor; onLoadFinished swaps one in.
        galleryAdapter = new AlbumCursorAdapter(getContext(), null, size, position, peerId);
        recyclerView.setAdapter(galleryAdapter);

        recyclerView.addItemDecoration(new GridSpacingItemDecoration(margin, 2));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Permission is checked each time a loader is created.
        if (PermissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            String[] projection;
            Uri uri;
            if (position == 1) {
                //all pictures
                projection = new String[]{
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID
                };
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                //all videos
                projection = new String[]{
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID
                };
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }

            // The selection text sits inside the parentheses of the provider's WHERE clause. It
            // closes them, adds GROUP BY on the first two projected columns (bucket id and name)
            // and reopens them, giving one row per album; the sort puts the album with the latest
            // date taken first.
            return new CursorLoader(
                    getContext(),
                    uri,
                    projection,
                    "1) GROUP BY 1,(2",
                    null,
                    "MAX(datetaken) DESC");
        } else {
            Toast.makeText(getActivity(), R.string.no_permission_storage, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Replaces the adapter's cursor with the loaded albums.
        galleryAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader resets, so the adapter stops reading from
        // the old one.
        galleryAdapter.swapCursor((Cursor) null);
    }
}
