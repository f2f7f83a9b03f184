package com.jalranex.droidtranslator.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level bitmap cache: a memory LruCache of drawables sized to an eighth of the heap, and PNG
 * files in a directory of the app's cache dir. Keys are hashed (MD5) to make file names.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> memoryCache;
    private final File diskCacheDir;

    /**
     * The first config wins: later calls return the same instance.
     */
    public static synchronized ImageCache getInstance(ImageCacheConfig config) {
        if (instance == null) {
            instance = new ImageCache(config);
        }
        return instance;
    }

    private ImageCache(ImageCacheConfig config) {
        memoryCache = new LruCache<String, BitmapDrawable>(config.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
        diskCacheDir = new File(config.context.getCacheDir(), config.uniqueName);
        if (!diskCacheDir.exists() && !diskCacheDir.mkdirs()) {
            Log.e(TAG, "cannot create " + diskCacheDir);
        }
    }

    /** Stores the bitmap in memory and, as PNG, on disk. */
    public void addBitmapToCache(String key, BitmapDrawable drawable) {
        if (key == null || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        memoryCache.put(key, drawable);
        synchronized (diskCacheDir) {
            try (OutputStream out = new FileOutputStream(diskFile(key))) {
                drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache " + key, e);
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    /** The bitmap stored on disk under the key, or null. Reads the disk, so not on the main thread. */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (key == null) {
            return null;
        }
        synchronized (diskCacheDir) {
            File file = diskFile(key);
            return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        }
    }

    public void removeBitmapFromCache(String key) {
        if (key == null) {
            return;
        }
        memoryCache.remove(key);
        synchronized (diskCacheDir) {
            diskFile(key).delete();
        }
    }

    private File diskFile(String key) {
        return new File(diskCacheDir, hashKey(key));
    }

    private static String hashKey(String key) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes())) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Where the disk cache lives (a directory named uniqueName in the cache dir) and how large the
     * memory cache is (an eighth of the maximum heap by default).
     */
    public static class ImageCacheConfig {
        final Context context;
        final String uniqueName;
        int memCacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

        public ImageCacheConfig(Context context, String uniqueName) {
            this.context = context.getApplicationContext();
            this.uniqueName = uniqueName;
        }
    }
}
