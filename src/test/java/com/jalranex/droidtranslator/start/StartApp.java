package com.jalranex.droidtranslator.start;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** The services running, one per class as on a device, until stopServices. */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int starts;

    /** Launches the launcher activity and every activity it starts in turn; returns the one on screen. */
    public static Activity launch() {
        // a service the app binds, Robolectric runs as Android would: it creates it, hands onBind's binder to the connection
        System.setProperty("robolectric.bindRealServices", "true");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = Robolectric.buildActivity(componentClass(launcher), launcher).setup().get();
        return follow(shown);
    }

    /** Starts the activities and services that the shown one started, as Android would, until none is started. */
    public static Activity follow(Activity shown) {
        ShadowLooper.idleMainLooper();
        startServices();
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // a system screen, such as a permission request
            }
            shown = Robolectric.buildActivity(componentClass(next), next).setup().get();
            ShadowLooper.idleMainLooper();
            startServices();
        }
        return shown;
    }

    /**
     * Runs each service the app started as Android would: one instance per service, created at its first start, given
     * each start with its intent. (Robolectric lists a bound service among the started ones too: it runs those itself.)
     */
    public static void startServices() {
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() == null || bound(next.getComponent())) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(next.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(componentClass(next), next).create();
                services.put(next.getComponent().getClassName(), service);
            }
            service.withIntent(next).startCommand(0, ++starts);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The services running (their class names), in the order they were created. */
    public static List<String> runningServices() {
        return new ArrayList<>(services.keySet());
    }

    /** Destroys the services started, for a test's teardown (Robolectric runs a class's tests in one process). */
    public static void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** Whether Robolectric has bound the service itself (robolectric.bindRealServices), which it keeps to itself. */
    private static boolean bound(ComponentName service) {
        try {
            Field real = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            real.setAccessible(true);
            Object boundServices = real.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            Field records = boundServices.getClass().getDeclaredField("records");
            records.setAccessible(true);
            return ((Map<?, ?>) records.get(boundServices)).containsKey(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> componentClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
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
