package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One phone number of a user, with the type it came with (DROTR_TYPE for values from the server, null for
 * values read from the phone book). Two models are equal when their numbers are equal, whatever
 * their types.
 */
public class PhoneModel implements CommunicationModel, Parcelable {

    private String phone;

    private String type;

    public PhoneModel(String phone, String type) {
        this.phone = phone;
        this.type = type;
    }

    protected PhoneModel(Parcel in) {
        this.phone = in.readString();
        this.type = in.readString();
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getValue() {
        return phone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(phone, ((PhoneModel) o).phone);
    }

    @Override
    public int hashCode() {
        return phone != null ? phone.hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.phone);
        dest.writeString(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhoneModel> CREATOR = new Parcelable.Creator<PhoneModel>() {
        @Override
        public PhoneModel createFromParcel(Parcel in) {
            return new PhoneModel(in);
        }

        @Override
        public PhoneModel[] newArray(int size) {
            return new PhoneModel[size];
        }
    };
}
