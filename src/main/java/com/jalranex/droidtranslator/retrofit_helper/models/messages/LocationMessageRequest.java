package com.jalranex.droidtranslator.retrofit_helper.models.messages;

import com.google.gson.annotations.SerializedName;

/**
 * The coordinates and the address travel as strings, the way the caller formatted them.
 */
public class LocationMessageRequest extends AbstractMessageRequest {

    @SerializedName("lat")
    private String latitude;

    @SerializedName("lon")
    private String longitude;

    @SerializedName("address")
    private String address;

    public LocationMessageRequest(String id, String to, String latitude, String longitude, String address) {
        super(id, to);
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }
}
