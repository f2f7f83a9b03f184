/*
 * Hands out one lazily created shared instance; the private constructor prevents other instances.
 */
package com.jalranex.droidtranslator.model;

public class StubObject {
    private static StubObject instance;
    public static StubObject getInstance() {
        if (instance == null)
            instance = new StubObject();
        return instance;
    }

    private StubObject() {

    }
}
