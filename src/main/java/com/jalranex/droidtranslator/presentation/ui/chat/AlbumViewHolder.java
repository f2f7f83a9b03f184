/*
 * Shows one gallery album as a thumbnail with its title and opens AlbumActivity on click. bind
 * reads the bucket display name and image path from the cursor's current row through readAlbum,
 * which stores the name in a field, then loads the image with rounded corners. onClick later
 * passes that stored name, the height value and the album key to the new activity, so bind must
 * run before a click.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.activities.AlbumActivity;
import com.jalranex.droidtranslator.util.AppUtils;

import java.io.File;

public class AlbumViewHolder extends PicassoViewHolder<Cursor> {

    private static final String TAG = "ac";
    private TextView titleView;
    private ImageView albumImageView;
    private String albumName;
    private String albumKey;
    private int cornerRadius;

    public AlbumViewHolder(View itemView, int height, int width, String albumKey) {
        super(itemView, height, width);
        this.albumKey = albumKey;
        itemView.setOnClickListener(this);

        titleView = (TextView) itemView.findViewById(R.id.gallery_album_title);
        albumImageView = (ImageView) itemView.findViewById(R.id.gallery_album_image);
        // The image is made square, using height for both sides.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) albumImageView.getLayoutParams();
        params.height = height;
        params.width = height;
        // The dimension in pixels is truncated to an int before it is used as the corner radius.
        cornerRadius = (int) itemView.getContext().getResources().getDimension(R.dimen.gallery_images_corner_radius);
        albumImageView.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        Intent intent = AlbumActivity.createIntent(itemView.getContext(), albumName, height, albumKey);
        itemView.getContext().startActivity(intent);
    }

    public void bind(Cursor data) {
        // A height of 1 routes the path through java.io.File and passes its getPath result; any
        // other height passes the column value unchanged to the same loader.
        if (height == 1) {
            String image = readAlbum(data, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA);
            File file = new File(image);
            AppUtils.loadImage(itemView.getContext(), width, cornerRadius, 0, file.getPath(),
                    albumImageView);
        } else {
            String image = readAlbum(data, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA);
            AppUtils.loadImage(itemView.getContext(), width, cornerRadius, 0, image, albumImageView);
        }
        titleView.setText(albumName);
    }

    // Stores the album name from the first column and returns the value of the second
    private String readAlbum(Cursor cursor, String column1, String column2) {
        albumName = cursor.getString(cursor.getColumnIndex(column1));
        return cursor.getString(cursor.getColumnIndex(column2));
    }

}
