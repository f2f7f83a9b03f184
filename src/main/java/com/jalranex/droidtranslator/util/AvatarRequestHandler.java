/*
 * Resolves avatar requests for Picasso by checking the memory cache, then the disk cache, and only
 * then downloading the image through the REST services. A downloaded image is decoded and stored
 * in the shared cache. The returned result tells Picasso which of the three sources supplied the
 * bitmap.
 */
package com.jalranex.droidtranslator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.util.cache.ImageCache;

import java.io.IOException;

import okhttp3.ResponseBody;

public class AvatarRequestHandler extends RequestHandler {

    private ImageCache imageCache;

    public AvatarRequestHandler(ImageCache imageCache){
        this.imageCache = imageCache;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Matches only keys built with the load_avatar_ prefix; other requests go to the next
        // handler.
        return data.uri.getPath().startsWith("load_avatar_");
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        String url = request.uri.toString();
        Log.e("BitmapAvatarHandler", "picasso: uri " + url);
        // Group keys share the avatar prefix, so the group test runs on the full string before the
        // prefix is stripped: "load_avatar_group42" gives isGroup true and key "group42".
        boolean isGroup = url.startsWith("load_avatar_group");
        String key = url.replace("load_avatar_", "");

        // retrieve decoded avatar bitmap
        BitmapDrawable avatar = imageCache.getBitmapFromMemCache(key);
        // A recycled bitmap can no longer be drawn, so it counts as a miss and the lookup falls
        // through to disk.
        if(avatar != null && !avatar.getBitmap().isRecycled())
            return new RequestHandler.Result(avatar.getBitmap(), Picasso.LoadedFrom.MEMORY);

        // retrieve decoded avatar bitmap on disk
        Bitmap diskCachedAvatar = imageCache.getBitmapFromDiskCache(key);
        if(diskCachedAvatar == null) {
            ResponseBody responseBody;
            byte[] stream;
            // A missing response body fails at bytes() with a NullPointerException, which is
            // rethrown as IOException so Picasso reports a failed load.
            try {
                if(isGroup) {
                    responseBody = DrotrRestApiService.getDrotrRoomsRestService().getRoomAvatar(key).execute().body();
                } else {
                    responseBody = DrotrRestApiService.getDrotrUsersRestService().getUserAvatar(key).execute().body();
                }
                stream = responseBody.bytes();
            } catch (NullPointerException e) {
                throw new IOException();
            }

            Bitmap bm = BitmapFactory.decodeByteArray(stream, 0, stream.length);
            // decodeByteArray returns null when the bytes are not a decodable image.
            if (bm == null) {
                throw new IOException();
            }

            // Caching here lets the next request for this key be answered without a network call.
            imageCache.addBitmapToCache(key, new android.graphics.drawable.BitmapDrawable(DROTRApp.getAppContext().getResources(), bm));

            return new RequestHandler.Result(bm, Picasso.LoadedFrom.NETWORK);
        }
        return new RequestHandler.Result(diskCachedAvatar, Picasso.LoadedFrom.DISK);
    }
}
