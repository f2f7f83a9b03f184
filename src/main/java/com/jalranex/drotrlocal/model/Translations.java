/*
 * Holds one translated text string, exposed through a getter only.
 */
package com.jalranex.drotrlocal.model;

public class Translations {
    private String translatedText;

    public String getTranslatedText() {
        return translatedText;
    }

}
