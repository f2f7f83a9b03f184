/*
 * Read-only holder for a url value; the class itself never assigns it.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.yougiver;

public class YouGiverGiftData {
    private String url;

    public String getUrl() {
        return url;
    }
}
