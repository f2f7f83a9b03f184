/*
 * Represents a person in the app, keyed by userId, with profile fields, contact lists and per-user
 * flags, and moves between Android components as a Parcelable. Instances come from the id
 * constructor or from the Parcel constructor, which delegates to the private no-arg constructor
 * and then fills fields through readFromParcel. writeToParcel and readFromParcel must keep exactly
 * the same field order. state, status, the flags, photo and filter fields are not written to the
 * Parcel, so they come back at their defaults. Two users count as equal when they share the id,
 * any phone or any email.
 */
package com.jalranex.droidtranslator.model

import android.os.Parcel
import android.os.Parcelable

open class User private constructor() : Parcelable {
    var userId = ""
    var state = 0
    var account = ""
    var name = ""
    var birthdate: Long? = null
    var gender = ""
    var country = ""
    var language = ""
    var additionalLanguages: MutableList<String> = ArrayList()
    var emails: List<EmailModel> = ArrayList()
    var phones: List<PhoneModel> = ArrayList()
    var status = ""
    var about = ""
    var os = ""
    var isOwner = false
    var isServiceContact: Boolean = false
    var notificationsDisabled = false
    var callsDisabled = false
    var filesDisabled = false
    /**
     * Computed once at construction, while state is still 0, so it starts false and does not
     * follow later changes to state.
     */
    var isDrotrContact = state == 1
    var translationEnabled = true
    var callTranslationEnabled = true
    var avatarLastUpdatedTime: Long = 0
    var photoUri: String = ""
    var filterValue: String = ""
    var phoneBookId: Int = -1

    /**
     * Case-insensitive, so "Online" and "ONLINE" both count as online.
     */
    open fun isOnline(): Boolean {
        return status.equals("online", ignoreCase = true)
    }

    /**
     * Falls back to "en" when no language is set.
     */
    val locale: String
        get() = if (language.isEmpty()) "en" else language

    constructor(userId: String) : this() {
        this.userId = userId
    }


    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }


    /**
     * The match is loose and not transitive: if A and B share a phone and B and C share an email,
     * A equals B and B equals C even when A and C share nothing. Membership uses the equals of
     * PhoneModel and EmailModel.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val user = other as User
        var sharedPhone = false
        var sharedEmail = false
        if (phones.isNotEmpty() && user.phones.isNotEmpty()) {
            for (phone in user.phones) {
                if (phones.contains(phone)) {
                    sharedPhone = true
                }
            }
        }
        if (emails.isNotEmpty() && user.emails.isNotEmpty()) {
            for (email in user.emails) {
                if (emails.contains(email)) {
                    sharedEmail = true
                }
            }
        }
        return userId == user.userId || sharedEmail || sharedPhone
    }

    override fun hashCode(): Int {
        // equals() can match on the id, one phone or one email alone, so no single field can
        // feed the hash without splitting equal users; every user hashes to the same value.
        return 31
    }

    override fun toString(): String {
        return "[$name | $userId]"
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a null string comes back as "".
     */
    fun readFromParcel(parcel: Parcel) {
        about = parcel.readString() ?: ""
        birthdate = parcel.readLong()
        // -1 marks a missing birthdate
        if (birthdate == -1L) {
            birthdate = null
        }
        country = parcel.readString() ?: ""
        gender = parcel.readString() ?: ""
        language = parcel.readString() ?: ""
        userId = parcel.readString() ?: ""
        account = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        os = parcel.readString() ?: ""
        // readTypedList fills the list object already held in the field, so emails, phones and
        // additionalLanguages must still be the mutable ArrayLists from their initialisers.
        parcel.readTypedList(emails, EmailModel.CREATOR)
        parcel.readTypedList(phones, PhoneModel.CREATOR)
        parcel.readStringList(additionalLanguages)
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(about)
        // A missing birthdate is written as -1, so a real birthdate of -1 ms would read back as
        // null.
        dest.writeLong(birthdate ?: -1)
        dest.writeString(country)
        dest.writeString(gender)
        dest.writeString(language)
        dest.writeString(userId)
        dest.writeString(account)
        dest.writeString(name)
        dest.writeString(os)
        dest.writeTypedList(emails)
        dest.writeTypedList(phones)
        dest.writeStringList(additionalLanguages)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                return User(parcel)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }

}
