/*
 * Room occupant pairing a user string with a role string. It is Parcelable, so it can be written
 * into a Parcel and rebuilt from one.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.room.response;

import android.os.Parcel;
import android.os.Parcelable;

public class OccupantModel implements Parcelable {
    /**
     * Static CREATOR that Android uses to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<OccupantModel> CREATOR = new Parcelable.Creator<OccupantModel>() {
        @Override
        public OccupantModel createFromParcel(Parcel in) {
            return new OccupantModel(in);
        }

        @Override
        public OccupantModel[] newArray(int size) {
            return new OccupantModel[size];
        }
    };
    private String user;
    private String role;

    public OccupantModel(String user, String role) {
        this.user = user;
        this.role = role;
    }

    /**
     * Reads user then role, in the same order writeToParcel writes them; changing one order
     * without the other swaps the two fields.
     */
    private OccupantModel(Parcel in) {
        user = in.readString();
        role = in.readString();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public String toString() {
        // For example, user u1 with role member prints as [u1 | member], and null fields print as
        // null.
        return String.format("[%s | %s]", user, role);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user);
        dest.writeString(role);
    }

    @Override
    public int describeContents() {
        // Returns zero because no file descriptors are written.
        return 0;
    }
}
