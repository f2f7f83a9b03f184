/* Plain stand-in for Crashlytics (com.crashlytics.sdk.android, not served): a kit that reports nowhere. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
