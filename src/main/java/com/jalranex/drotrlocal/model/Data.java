package com.jalranex.drotrlocal.model;

/**
 * The "data" object of a Translate v2 response: one entry per translated text.
 */
public class Data {
    private Translations[] translations;

    public Translations[] getTranslations() {
        return translations;
    }
}
