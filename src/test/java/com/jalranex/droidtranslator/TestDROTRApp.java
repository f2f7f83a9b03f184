package com.jalranex.droidtranslator;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of DROTRApp (its "Test" + application name rule). On a device DROTRApp.onCreate
 * runs once per process; Robolectric runs it once per test in one JVM, and Glide refuses to have its view tag id set a
 * second time. This clears Glide's static first; everything else is DROTRApp's own onCreate.
 */
public class TestDROTRApp extends DROTRApp {

    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
