package com.jalranex.droidtranslator.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService;
import com.jalranex.droidtranslator.retrofit_helper.IDrotrUsersAPI;
import com.jalranex.droidtranslator.retrofit_helper.util_entity.ServerAuthenticator;
import com.jalranex.droidtranslator.util.cache.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Singleton around one Picasso instance. That instance shares a single ImageCache with the avatar
 * and preview request handlers.
 */
public class ImageLoader
{
    private Picasso picasso;
    private static ImageLoader instance;
    private IDrotrUsersAPI usersApi;
    private ImageCache imageCache;

    /**
     * Private, so only getInstance creates it. Downloads go through an OkHttpClient that carries a
     * ServerAuthenticator.
     */
    private ImageLoader() {
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new ServerAuthenticator())
                .build();

        imageCache = ImageCache.getInstance(new ImageCache.ImageCacheConfig(DROTRApp.getAppContext(), "new_image_cache"));

        // picasso configuration
        picasso = new Picasso.Builder(DROTRApp.getAppContext())
                .indicatorsEnabled(true)
                .downloader(new OkHttp3Downloader(client))
                .addRequestHandler(new AvatarRequestHandler(imageCache))
                .addRequestHandler(new PreviewRequestHandler(imageCache))
                .build();

        usersApi = DrotrRestApiService.getDrotrUsersRestService();
    }

    public Bitmap getAvatarBitmap(String jid) throws IOException {
        return avatarRequest(jid)
                .placeholder(R.drawable.login_circle_logo)
                .error(R.drawable.login_circle_logo)
                .get();
    }

    /**
     * Looks in the memory cache, then the disk cache. A cached bitmap is turned into a round,
     * launcher-sized icon; if none is usable, drotr_sms_icon is decoded instead.
     */
    public Bitmap getCachedOrDefaultBitmap(Context context, String jid) {
        Bitmap bitmap = null;
        BitmapDrawable cachedBitmap = imageCache.getBitmapFromMemCache(jid);
        if(cachedBitmap != null) {
            bitmap = cachedBitmap.getBitmap();
        }
        if(bitmap == null || bitmap.isRecycled()) {
            bitmap = imageCache.getBitmapFromDiskCache(jid);
        }
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap = toLauncherIcon(context, bitmap);
        }
        return bitmap == null || bitmap.isRecycled() ?
                BitmapFactory.decodeResource(context.getResources(), R.drawable.drotr_sms_icon) : bitmap;
    }

    /**
    * Returning a singleton instance of ImageLoader.
    * @return The instance of ImageLoader.
    */
    public static synchronized ImageLoader getInstance() {
        if( instance == null )
            instance = new ImageLoader();
        return instance;
    }

    /**
     * Calculate inSimpleSize for {@link BitmapFactory.Options} for later decoding through Bitmap.
     * @param options Specified options of bitmap to decode.
     * @param width Required size of the image in px.
     * @param height Required height of the image in px.
     * @return Specified inSimpileSize.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        // Powers of two that keep both decoded sides at or above the requested size. For example,
        // 2000x1000 requested at 200x100 gives 8, decoding to 250x125.
        int inSampleSize = 1;
        int valueRatioHeight, valueRatioWidth;
        if (options.outHeight <= height && options.outWidth <= width)
            return 1;
        try {
            valueRatioHeight = options.outHeight / 2;
            valueRatioWidth = options.outWidth / 2;
            while ((valueRatioHeight / inSampleSize) >= height && (valueRatioWidth / inSampleSize) >= width) {
                inSampleSize *= 2;
            }
        }catch (ArithmeticException e){
            e.printStackTrace();
        }
        return inSampleSize;
    }

    /**
     * Loading an image using {@link Picasso} into the specified {@link ImageView}.
     * @param userJid ID of the chat.
     * @param imageView The {@link ImageView} to load chat avatar in it.
     * @param imageStubID Id of the stub to load in case if avatar is not found.
     * @param callback Simple callback to complete on success/error case.
     */
    public void loadImageInto(String userJid, ImageView imageView, Integer imageStubID, Callback callback){
        // A null imageStubID falls back to ic_group_chat_placeholder_40dp in both calls.
        avatarRequest(userJid).placeholder(imageStubID != null ? imageStubID : R.drawable.ic_group_chat_placeholder_40dp)
            .error(imageStubID != null ? imageStubID : R.drawable.ic_group_chat_placeholder_40dp)
            .into(imageView, callback);
    }

    /**
     * Loading an image of {@link Picasso} for custom stub of ic_group_chat_placeholder_40dp.
     * @param userJid ID of the chat.
     * @param imageView The {@link ImageView} to load chat avatar in it.
     */
    public void loadChatAvatar(String userJid, ImageView imageView){
        loadImageInto(userJid, imageView, null, null);
    }

    /**
     * Loading an image of {@link Picasso} for custom stub of user_placeholder_40dp.
     * @param userJid ID of the user.
     * @param imageView The {@link ImageView} to load chat avatar in it.
     */
    public void loadUserAvatar(String userJid, ImageView imageView){
        avatarRequest(userJid)
        .placeholder(R.drawable.user_placeholder_40dp)
        .error(R.drawable.user_placeholder_40dp)
        .into(imageView);
    }

    /**
     * Loading an image of {@link Picasso} for custom stub of ic_profile_default_icon_big.
     * @param userJid ID of the user.
     * @param imageView The {@link ImageView} to load chat avatar in it.
     */
    public void loadProfileImage(String userJid, ImageView imageView, Callback callback){
        avatarRequest(userJid)
        .error(R.drawable.ic_profile_default_icon_big)
        .placeholder(R.drawable.ic_profile_default_icon_big)
        .into(imageView, callback);
    }

    /**
    * You can use this method to pass preview of the video to image view if
    * you have path to video file.
    *
    * @param videoPath path to video in device storage.
    * @param previewView view to place preview in.
    */
    public void loadVideoPreview(String videoPath, ImageView previewView){
        previewRequest(videoPath)
            .error(R.drawable.video_place_holder)
            .placeholder(R.drawable.video_place_holder)
            .into(previewView);
    }

    public void loadFileImage(String filePath, ImageView imageView) {
        picasso.load("file://" + filePath)
                .placeholder(R.drawable.placeholder_chat_item_image)
                .error(R.drawable.placeholder_chat_item_image)
                .into(imageView);
    }

    public void loadFlagIcon(String iso_code, ImageView imageView) {
        // Flags are read from the app assets as flags/<iso_code>.png.
        picasso.load(String.format("file:///android_asset/flags/%s.png", iso_code))
            .into(imageView);
    }

    /**
     * The ImageCache entry is removed by the bare jid, because AvatarRequestHandler caches under
     * the key with its prefix removed. Picasso gets the prefixed avatar key used by avatarRequest.
     */
    public void evictAvatar(String jid) {
        try {
            imageCache.removeBitmapFromCache(jid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        picasso.invalidate(avatarKey(jid));
    }

    private RequestCreator avatarRequest(String jid) {
        return createRequest(avatarKey(jid));
    }

    private RequestCreator previewRequest(String path) {
        return createRequest(previewKey(path));
    }

    private RequestCreator createRequest(String path) {
        RequestCreator creator = picasso.load(path);
        // Without a network, Picasso is limited to its cache.
        if(!NetworkUtils.isNetworkAvailable())
            creator.networkPolicy(NetworkPolicy.OFFLINE);
        return creator;
    }

    private String avatarKey(String jid) {
        // "empty_user" lacks the "load_avatar_" prefix, so AvatarRequestHandler never claims a
        // request for an empty jid.
        return !TextUtils.isEmpty(jid) ? "load_avatar_" + jid : "empty_user";
    }

    private String previewKey(String imageFilePath) {
        // "empty_preview_path" lacks the "video_preview_" prefix, so PreviewRequestHandler never
        // claims it.
        return !TextUtils.isEmpty(imageFilePath) ? "video_preview_" + imageFilePath : "empty_preview_path";
    }

    @SuppressWarnings("ConstantConditions")
    private Bitmap recompressBitmap(Bitmap bitmap) {
        Bitmap thumbImage = null;
        if (!bitmap.isRecycled()) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            byte[] byteArray = stream.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
            thumbImage = BitmapFactory.decodeStream(bais);
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return thumbImage;
    }

    /**
     * Draws a filled circle (corner radius is half the side), then SRC_IN keeps bitmap pixels only
     * inside it. bmp is stretched to pixels x pixels.
     */
    private Bitmap makeRoundedBitmap(int pixels, Bitmap bmp) {
        Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF rectF = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        int roundPx = canvas.getWidth() / 2;
        Paint paint = new Paint();
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
        return output;
    }

    private Bitmap toLauncherIcon(Context context, Bitmap bitmap) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Falls back to 128 px when no ActivityManager is available.
        int launcherSize = activityManager != null ? activityManager.getLauncherLargeIconSize(): 128;
        return makeRoundedBitmap(launcherSize, recompressBitmap(bitmap));
    }
}
