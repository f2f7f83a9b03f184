/*
 * Adds what the attachment tests need from a device and Robolectric does not supply. The shadow
 * classes Microphone and AnsweringGeocoder are switched on per test with Config.
 * MediaStoreProvider backs the "media" authority with an in-memory SQLite table. The static
 * helpers are called from test bodies before a screen opens: they register that provider with a
 * PNG in it, install a camera activity, and set up the player and the container parser. tone and
 * png build the raw bytes that the microphone and pictures use.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * What a device gives the chat's attachments and Robolectric leaves out: a microphone that fills the recorder's file,
 * a container parser and player for those files, a geocoder that answers, the media store, a camera app, and the
 * public directories under external storage. Not a test.
 */
final class DeviceStands {
    /**
     * installCamera registers this component, and the photo test checks that the capture intent
     * resolves to it.
     */
    static final ComponentName CAMERA = new ComponentName("org.example.camera", "org.example.camera.Capture");

    /**
     * Only static members and nested classes; no instances.
     */
    private DeviceStands() {
    }

    /** The microphone heard a 440 Hz tone for the time it was on: 16-bit PCM at 16 kHz in the recorder's file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Uptime in milliseconds at start, read again by stop to size the tone.
         */
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = android.os.SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // The length in seconds is elapsed uptime divided by 1000; for example, 1500 ms
                // gives 1.5 s, 24000 samples and 48000 bytes. This runs after super.stop and
                // replaces whatever is at the output path.
                Files.write(new File(getOutputPath()).toPath(), tone((android.os.SystemClock.uptimeMillis() - started) / 1000.0));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The geocoder of a device with a network: every point lies on 12 Harbour Street, Kiel. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets code that checks isPresent go on to call
            // getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            address.setThoroughfare("Harbour Street");
            address.setSubThoroughfare("12");
            address.setLocality("Kiel");
            address.setCountryName("Germany");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /** The device's media store ("media" authority): images and videos with their album, queried as MediaProvider does. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * An in-memory database, created with a null path, that lives only as long as this
         * provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Images and videos share one table, and the video column (0 or 1) tells them apart.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, "
                    + "datetaken INTEGER, _data TEXT, video INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables("files");
            // This condition is added to any caller selection, so an images URI never returns
            // video rows and the other way round.
            query.appendWhere("video = " + video(uri));
            return query.query(db, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put("video", video(uri));
            // The new row id is appended to the URI. For example, the first image inserted yields
            // the images URI followed by "/1".
            return uri.buildUpon().appendPath(String.valueOf(db.insert("files", null, values))).build();
        }

        private static int video(Uri uri) {
            // Decided only by "/video/" in the path; the images content URI has "/images/" there
            // and so gives 0.
            return uri.getPath().contains("/video/") ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // Only query and insert are served: no MIME type is reported, and delete and update
            // change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Public directories (DCIM...) lie under external storage, as on a device; Robolectric keeps them apart. */
    static void publicDirectoriesOnExternalStorage() {
        // Puts the root of the public directories at external storage, so a DCIM path built by
        // galleryPicture and one asked for by the app point into the same tree.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** A picture taken earlier, in the media store under its album. */
    static File galleryPicture(String album, String name, int rgb) throws IOException {
        // The provider is registered on "media" on each call, and then the PNG is written to
        // DCIM/<album>/<name>.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), png(rgb));
        ContentValues values = new ContentValues();
        // The album's hashCode serves as the bucket id, so pictures in one album share it.
        values.put("bucket_id", album.hashCode());
        values.put("bucket_display_name", album);
        values.put("datetaken", file.lastModified());
        values.put("_data", file.getPath());
        // Inserting through the images URI stores the row with video = 0.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** A camera app that answers ACTION_IMAGE_CAPTURE. */
    static void installCamera() {
        // The activity is added first and then given the filter. CATEGORY_DEFAULT is required
        // because implicit activity intents only resolve to filters that carry it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(CAMERA);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(CAMERA, capture);
    }

    /** The player opens any recording (as a second long). */
    static void mediaPlayer() {
        // Every source gets a MediaInfo with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The container parser finds one AAC track (16 kHz mono) whose samples are the file's bytes. */
    static void audioTrack(String path) throws IOException {
        // Registers exactly one track for this path, whose sample data is the file's bytes as they
        // are now; call it after the file is written.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1),
                Files.readAllBytes(new File(path).toPath()));
    }

    static byte[] tone(double seconds) {
        // The sample count is truncated; 0.5 s gives 8000 samples and 16000 bytes.
        int n = (int) (16000 * seconds);
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // The amplitude is 8000 out of the short range, and the phase steps 440 cycles per
            // 16000 samples.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian: the low byte is stored first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** An 8 x 8 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        // Each of the 8 scanlines is a filter byte of 0 followed by 8 RGB triples, 200 bytes in
        // all. write(int) keeps only the low 8 bits, so rgb>>16 yields red.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            pixels.write(0);
            for (int x = 0; x < 8; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib format, which IDAT requires; the data is complete only
        // once the stream is closed by the try.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
            deflater.write(pixels.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // IHDR holds width 8, height 8, bit depth 8 and colour type 2 (RGB). The last three bytes
        // stay zero from allocate, meaning the default compression, filter and interlace methods.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        // The CRC covers the type and data but not the length. ByteBuffer writes the length and
        // CRC big-endian, as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
