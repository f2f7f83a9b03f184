package com.jalranex.droidtranslator.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stub.backend.Backend;

/**
 * The host's part of starting the app: Robolectric has created the manifest's Application (DROTRApp); this starts the
 * stand-in backend on loopback, points the app at it, launches the MAIN/LAUNCHER activity as Android would, follows the
 * activities it starts, and reports what the screen shows (texts and a PNG).
 */
public final class StartApp {

    private StartApp() {
    }

    private static Backend backend;

    /**
     * Starts the stand-in backend on a free loopback port and sets the drotr.backend setting to it, once per JVM: the
     * app builds its REST and XMPP clients once per process against that setting, and Robolectric runs every test of a
     * run in one process. Later calls return the running backend; nothing stops it before the JVM ends.
     */
    public static synchronized Backend startBackend() throws Exception {
        if (backend != null) {
            return backend;
        }
        int port;
        do {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        } while (port > 65530);
        System.setProperty("drotr.backend", "http://localhost:" + port + "/");
        backend = Backend.start(port);
        return backend;
    }

    /** Launches the launcher activity and every activity it starts in turn; returns the one on screen. */
    public static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        return follow(shown);
    }

    /** Starts the activities that the shown one started, as Android would, until none is started. */
    public static Activity follow(Activity shown) {
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // a system screen, such as a permission request
            }
            shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews (buttons included), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
