/*
 * Parcelable pair of a data string and a selection flag, both changeable through setters.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DataToSend implements Parcelable {

    private String data;

    private boolean isSelected;

    public DataToSend(String data, boolean isSelected) {
        this.data = data;
        this.isSelected = isSelected;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Reads the string, then one byte, in the order writeToParcel uses. Any nonzero byte counts as
     * selected.
     */
    protected DataToSend(Parcel in) {
        this.data = in.readString();
        this.isSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.data);
        // The boolean travels as a single byte: 1 for true and 0 for false.
        dest.writeByte((byte) (this.isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR hands each parcel to the protected constructor and sizes arrays when a batch is
     * unparceled.
     */
    public static final Parcelable.Creator<DataToSend> CREATOR = new Parcelable.Creator<DataToSend>() {
        @Override
        public DataToSend createFromParcel(Parcel in) {
            return new DataToSend(in);
        }

        @Override
        public DataToSend[] newArray(int size) {
            return new DataToSend[size];
        }
    };
}
