/*
 * Starts the app the way the launcher does and reports what it shows: the screen's texts, the
 * running services and a PNG path. It then asserts that a fresh install lands on
 * StartGuideActivity and that the app's service was started. The backend is brought up before each
 * test because the app builds its clients against it once per process. Services are torn down
 * after each test.
 */
package com.jalranex.droidtranslator.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.presentation.ui.activities.StartGuideActivity;
import com.jalranex.droidtranslator.services.DrotrService_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The README's start command: the app starts as Android starts it, shows its first screen and runs its service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Before
    public void startBackend() throws Exception {
        // Idempotent: only the first call in the JVM picks a port and sets drotr.backend.
        StartApp.startBackend();
    }

    @After
    public void stopServices() {
        // stopServices also empties StartApp's map, so a later test creates fresh service
        // instances.
        StartApp.stopServices();
    }

    @Test
    public void freshInstallShowsTheStartGuide() throws Exception {
        // Robolectric has already created the manifest's Application class before the test body
        // runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DROTRApp);
        Activity shown = StartApp.launch();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        for (String text : StartApp.texts(shown)) {
            System.out.println("  " + text);
        }
        System.out.println("Services: " + StartApp.runningServices());
        // The file path is relative to the working directory; NATIVE graphics mode makes the
        // drawing produce real pixels.
        System.out.println("PNG: " + StartApp.screenshot(shown, new File("target/start/screen.png")).getAbsolutePath());
        assertEquals(StartGuideActivity.class, shown.getClass());
        // the launcher's screen starts the app's service, which runs as on a device
        assertTrue(StartApp.runningServices().contains(DrotrService_.class.getName()));
    }
}
