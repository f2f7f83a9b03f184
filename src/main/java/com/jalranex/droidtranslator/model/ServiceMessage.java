/*
 * Holds a system-generated chat entry as a text plus an integer type code, on top of the shared
 * message fields. It travels through a Parcel: writeToParcel appends the text and type after the
 * superclass data, and the private Parcel constructor, reached only through CREATOR, reads them
 * back in the same order.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceMessage extends AbstractMessage {
    /**
     * Both constants hold the same string, so either one matches the same text.
     */
    public static final String NEW_CONTACT_ = "new_contact";
    public static final String NEW_CONTACT_TAG = "new_contact";
    private String serviceMessage;
    private int serviceMessageType;

    public static final Parcelable.Creator<ServiceMessage> CREATOR = new Parcelable.Creator<ServiceMessage>() {
        @Override
        public ServiceMessage createFromParcel(Parcel source) {
            return new ServiceMessage(source);
        }

        @Override
        public ServiceMessage[] newArray(int size) {
            return new ServiceMessage[size];
        }
    };

    public ServiceMessage(String serviceMessage, int serviceMessageType) {
        this.serviceMessage = serviceMessage;
        this.serviceMessageType = serviceMessageType;
    }

    public String getServiceMessage() {
        return serviceMessage;
    }

    public void setServiceMessage(String serviceMessage) {
        this.serviceMessage = serviceMessage;
    }

    public int getServiceMessageType() {
        return serviceMessageType;
    }

    public void setServiceMessageType(int serviceMessageType) {
        this.serviceMessageType = serviceMessageType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(serviceMessage);
        dest.writeInt(serviceMessageType);
    }

    /**
     * Must read superclass data first and then the text before the type, mirroring writeToParcel.
     */
    private ServiceMessage(Parcel in) {
        super.readFromParcel(in);
        this.serviceMessage = in.readString();
        this.serviceMessageType = in.readInt();
    }
}
