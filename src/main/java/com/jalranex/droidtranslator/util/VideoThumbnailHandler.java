/*
 * Picasso request handler for URIs with the "video" scheme. canHandleRequest matches the scheme,
 * and load builds a MINI_KIND thumbnail from the URI path with ThumbnailUtils, reporting it as
 * loaded from disk.
 */
package com.jalranex.droidtranslator.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoThumbnailHandler extends RequestHandler {
    public String videoScheme = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return videoScheme.equals(scheme);
    }

    @Override
    public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
                MediaStore.Video.Thumbnails.MINI_KIND);
        return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
