/*
 * Supplies video thumbnails to Picasso for keys built with the video_preview_ prefix. It checks
 * the memory cache, then the disk cache, and otherwise builds a micro-size thumbnail from the
 * video file and caches it. Generated thumbnails are reported as DISK, because they come from a
 * local file rather than the network.
 */
package com.jalranex.droidtranslator.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.util.cache.ImageCache;

import java.io.IOException;

public class PreviewRequestHandler extends RequestHandler {

    private ImageCache imageCache;
    public PreviewRequestHandler(ImageCache imageCache){
        this.imageCache = imageCache;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri.getPath().startsWith("video_preview_");
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        String url = request.uri.toString();
        Log.e("BitmapPreviewtHandler", "picasso: uri " + url);
        // Stripping the prefix leaves the video file path, for example
        // "video_preview_/sdcard/a.mp4" becomes "/sdcard/a.mp4".
        String key = url.replace("video_preview_", "");

        // retrieve decoded preview bitmap
        BitmapDrawable preview = imageCache.getBitmapFromMemCache(key);
        if(preview != null && !preview.getBitmap().isRecycled())
            return new RequestHandler.Result(preview.getBitmap(), Picasso.LoadedFrom.MEMORY);

        // retrieve decoded preview bitmap on disk
        Bitmap diskCachedPreview = imageCache.getBitmapFromDiskCache(key);
        if(diskCachedPreview == null) {
            // createVideoThumbnail returns null for an unreadable or unsupported video; that
            // becomes an IOException so Picasso shows the error drawable.
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(key, MediaStore.Video.Thumbnails.MICRO_KIND);
            if(bm == null)
                throw new IOException();

            // Stores the generated thumbnail so later requests skip decoding the video again.
            imageCache.addBitmapToCache(key, new android.graphics.drawable.BitmapDrawable(DROTRApp.getAppContext().getResources(), bm));

            return new RequestHandler.Result(bm, Picasso.LoadedFrom.DISK);
        }
        return new RequestHandler.Result(diskCachedPreview, Picasso.LoadedFrom.DISK);
    }
}
