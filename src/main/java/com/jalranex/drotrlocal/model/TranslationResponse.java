/*
 * Top level of a translation reply, exposing its Data payload through a getter.
 */
package com.jalranex.drotrlocal.model;

public class TranslationResponse {
    private Data data;

    public Data getData() {
        return data;
    }
}
