/*
 * Records an action on a user, as an affiliation and a user login, plus a beingRemoved flag.
 * writeToParcel adds affiliation and login after the superclass data and the private Parcel
 * constructor reads them in that order; beingRemoved is not written, so a rebuilt copy has false.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserActionMessage extends AbstractMessage implements Parcelable {
    public static final Parcelable.Creator<UserActionMessage> CREATOR = new Creator<UserActionMessage>() {
        @Override
        public UserActionMessage createFromParcel(Parcel source) {
            return new UserActionMessage(source);
        }

        @Override
        public UserActionMessage[] newArray(int size) {
            return new UserActionMessage[size];
        }
    };
    private String affiliation;
    private String userLogin;
    private boolean beingRemoved = false;

    public UserActionMessage(){}

    /**
     * Assigns the field directly rather than through setAffiliation, so setOriginalText is not
     * called here.
     */
    private UserActionMessage(Parcel source) {
        super.readFromParcel(source);
        this.affiliation = source.readString();
        this.userLogin = source.readString();
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        // Also stores the affiliation as the message's original text, so the original text follows
        // each new affiliation.
        setOriginalText(affiliation);
        this.affiliation = affiliation;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public boolean isBeingRemoved() {
        return beingRemoved;
    }

    public void setBeingRemoved(boolean beingRemoved) {
        this.beingRemoved = beingRemoved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(affiliation);
        dest.writeString(userLogin);
    }

}
