/* Plain stand-in for Fabric (io.fabric.sdk.android, with Crashlytics; not served): kits that report nowhere. */
package io.fabric.sdk.android;

public abstract class Kit {
}
