/*
 * Request holding sender and contact logins, latitude and longitude as doubles, a room id and an
 * address; the fields are not final, but with no setters they stay as constructed.
 */
package com.jalranex.droidtranslator.model.events.messaging;

public class SendLocationRequest {

    private String login;
    private String contactLogin;
    private double latitude;
    private double longitude;
    private String roomId;
    private String address;

    /**
     * Coordinates are stored as given, with no range check on latitude or longitude.
     */
    public SendLocationRequest(String login, String contactLogin, double latitude, double longitude, String roomId, String address) {
        this.login = login;
        this.contactLogin = contactLogin;
        this.latitude = latitude;
        this.longitude = longitude;
        this.roomId = roomId;
        this.address = address;
    }

    public String getLogin() {
        return login;
    }

    public String getContactLogin() {
        return contactLogin;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getAddress() {
        return address;
    }
}
