/*
 * Classifies a path as image, video or other by looking for known extensions anywhere in the
 * lowercased path. Only .3gp paths are opened, to check whether the file holds a video track.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

public enum MediaType {
    Image, Video,Other;

    public static MediaType fromFileName(String path) {
        // contains matches anywhere in the path, so "a.jpg.mp4" is an Image because this test runs
        // first. A null path throws NullPointerException.
        if (path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg") || path.toLowerCase().contains(".png")) {
            return MediaType.Image;
        } else if (path.toLowerCase().contains(".mpg") || path.toLowerCase().contains(".mpeg") || path.toLowerCase().contains(".mpe")
                 || path.toLowerCase().contains(".mp4") || path.toLowerCase().contains(".avi")) {
            return MediaType.Video;
        }else if(path.toLowerCase().contains(".3gp")){
            // A .3gp file may hold only audio, so its metadata decides the type.
            return isVideoFile(path) ?MediaType.Video:MediaType.Other;
        } else
            return MediaType.Other;
    }

    private static boolean isVideoFile(String path) {
        boolean result = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path, new HashMap<>());
            String hasVideo = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // Any non-null HAS_VIDEO value counts as video.
            if (hasVideo != null) {
                result = true;
            }
        } catch (Exception e) {
            Log.e("", "retrive meta error", e);
        } finally {
            // android-all (API 29+) declares IOException on release; SDK 28 did not.
            try {
                // Runs whether or not reading succeeded, so the retriever is always freed.
                retriever.release();
            } catch (IOException e) {
                Log.e("", "retriever release error", e);
            }
        }

        return result;
    }

}
