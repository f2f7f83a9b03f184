/*
 * Holds one map point together with the address parts that reverse geocoding gave for it. Every
 * field starts null and is filled only through the setters. State, postal code and known name have
 * setters but no getters here, so only the address, city, country and point can be read back.
 */
package com.jalranex.droidtranslator.model.location;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map with the address found for it by reverse geocoding.
 */
public class CurrentLocation {
    private String address;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private String knownName;
    /**
     * LatLng comes from the Google Maps library and holds a latitude and longitude in degrees.
     */
    private LatLng point;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setKnownName(String knownName) {
        this.knownName = knownName;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }
}
