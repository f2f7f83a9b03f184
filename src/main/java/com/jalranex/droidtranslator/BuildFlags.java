package com.jalranex.droidtranslator;

/**
 * Version flag store
 * DEBUG - debug version, uses Stetho
 */

public final class BuildFlags {
    /**
     * A boxed Boolean, unboxed wherever it is tested. False selects the release branch in
     * DROTRApp.onCreate.
     */
    public static final Boolean DEBUG = false;
}
