/*
 * Holds a location message's latitude, longitude and address, and moves it between components as a
 * Parcelable. writeToParcel writes the superclass fields first and then the three own fields. The
 * private Parcel constructor, used by CREATOR, reads them back in the same order. A new field has
 * to be added to both methods at the same position.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shared location: its coordinates and, when known, an address.
 */
public class LocationMessage extends AbstractMessage implements Parcelable {

    private double latitude;
    private double longitude;
    private String address;

    public static final Parcelable.Creator<LocationMessage> CREATOR = new Parcelable.Creator<LocationMessage>() {
        public LocationMessage createFromParcel(Parcel source) {
            return new LocationMessage(source);
        }

        public LocationMessage[] newArray(int size) {
            return new LocationMessage[size];
        }
    };

    /**
     * Until set, the coordinates are 0.0 and the address is null.
     */
    public LocationMessage() {}

    /**
     * Reads in writeToParcel's order: superclass fields, then latitude, longitude and address.
     */
    private LocationMessage(Parcel source) {
        super.readFromParcel(source);
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.address = source.readString();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // A null address is written and read back as null.
        dest.writeString(address);
    }
}
