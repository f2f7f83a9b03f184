package com.jalranex.droidtranslator.model;

/**
 * One row of the translation settings list, at its position.
 */
public class TranslateSettingsModel {

    private final int position;

    public TranslateSettingsModel(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
