/*
 * Response holding a status, a message and a YouGiverGiftData payload. It offers only getters and
 * never assigns its own fields.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.yougiver;

public class YouGiverGiftResponse {

    private String status;
    private String message;
    private YouGiverGiftData data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public YouGiverGiftData getData() {
        return data;
    }
}
