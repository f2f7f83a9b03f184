/*
 * Carries a shared contact as a chat message that can pass through an Android Parcel.
 * writeToParcel writes the superclass's fields first and then the name, jid and the two string
 * lists. The private constructor that CREATOR calls reads them back in the same order and with the
 * same types. A Parcel holds no field names, so any new field must be added at the same spot in
 * both methods.
 */
package com.jalranex.droidtranslator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared contact: its name, the contact's jid (also used for its avatar), and its emails and
 * phone numbers.
 */
public class SendContactMessage extends AbstractMessage implements Parcelable {

    private String name;
    private String contactJid;
    /**
     * Both lists start empty instead of null. The parcel constructor reads into these existing
     * lists, and a message written before any setter call still has lists to write.
     */
    private List<String> emails = new ArrayList<>();
    private List<String> phones = new ArrayList<>();

    /**
     * Android finds CREATOR by name when it rebuilds a SendContactMessage from a Parcel; newArray
     * only allocates.
     */
    public static final Parcelable.Creator<SendContactMessage> CREATOR = new Parcelable.Creator<SendContactMessage>() {
        public SendContactMessage createFromParcel(Parcel source) {
            return new SendContactMessage(source);
        }

        public SendContactMessage[] newArray(int size) {
            return new SendContactMessage[size];
        }
    };

    public SendContactMessage() {}

    /**
     * Reads in writeToParcel's order: superclass fields, then name, jid, emails and phones.
     */
    private SendContactMessage(Parcel source) {
        super.readFromParcel(source);
        this.name = source.readString();
        this.contactJid = source.readString();
        // readStringList fills the list it is given rather than returning a new one, which is why
        // the field initializers must have run first.
        source.readStringList(this.emails);
        source.readStringList(this.phones);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactJid() {
        return contactJid;
    }

    public void setContactJid(String contactJid) {
        this.contactJid = contactJid;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        // This stores the caller's list itself, so later changes the caller makes to that list
        // also show up in this message.
        this.emails = emails;
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass block goes first because the parcel constructor calls
        // super.readFromParcel before it reads anything else.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(contactJid);
        dest.writeStringList(emails);
        dest.writeStringList(phones);
    }
}
