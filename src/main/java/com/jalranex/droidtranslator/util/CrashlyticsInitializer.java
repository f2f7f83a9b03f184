/*
 * Starts Fabric with the Crashlytics core kit once per process, since Fabric.isInitialized turns
 * repeat calls into no-ops. When BuildFlags.DEBUG is true the kit is built disabled, so crashes
 * are reported only from non-debug builds. The application context from DROTRApp must exist before
 * this is called.
 */
package com.jalranex.droidtranslator.util;

import com.crashlytics.android.core.CrashlyticsCore;
import com.jalranex.droidtranslator.BuildFlags;
import com.jalranex.droidtranslator.DROTRApp;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsInitializer {
    public static void initCrashlytics(){
        if(!Fabric.isInitialized()) {
            CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                    .disabled(BuildFlags.DEBUG.booleanValue())
                    .build();
            Fabric crashlyticsKit = new Fabric.Builder(DROTRApp.getAppContext())
                    .kits(crashlyticsCore)
                    .build();
            Fabric.with(crashlyticsKit);
        }
    }
}
