/* Plain stand-in for Fabric (io.fabric.sdk.android, with Crashlytics; not served): kits that report nowhere. */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /** The first instance given is kept; later calls return it, as a second initialisation is ignored. */
    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
        }
        return singleton;
    }

    public static Fabric with(Context context, Kit... kits) {
        return with(new Builder(context).kits(kits).build());
    }

    public static class Builder {
        private final Context context;
        private List<Kit> kits = Collections.emptyList();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = Arrays.asList(kits);
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits);
        }
    }
}
