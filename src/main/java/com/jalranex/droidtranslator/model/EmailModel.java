package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One email address of a user, with the type it came with (DROTR_TYPE for values from the server, null for
 * values read from the phone book). Two models are equal when their addresses are equal, whatever
 * their types.
 */
public class EmailModel implements CommunicationModel, Parcelable {

    private String email;

    private String type;

    public EmailModel(String email, String type) {
        this.email = email;
        this.type = type;
    }

    protected EmailModel(Parcel in) {
        this.email = in.readString();
        this.type = in.readString();
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getValue() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(email, ((EmailModel) o).email);
    }

    @Override
    public int hashCode() {
        return email != null ? email.hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.email);
        dest.writeString(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EmailModel> CREATOR = new Parcelable.Creator<EmailModel>() {
        @Override
        public EmailModel createFromParcel(Parcel in) {
            return new EmailModel(in);
        }

        @Override
        public EmailModel[] newArray(int size) {
            return new EmailModel[size];
        }
    };
}
