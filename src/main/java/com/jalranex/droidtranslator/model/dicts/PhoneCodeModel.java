/*
 * Carries a country display name, a country two-character code and a phone code. It implements
 * Parcelable so Android can write it into a Parcel and rebuild it, which lets instances travel in
 * Intents and Bundles. writeToParcel() and the Parcel constructor must use the same field order:
 * phone code, country code, then display name. That order differs from the public constructor's
 * parameter order.
 */
package com.jalranex.droidtranslator.model.dicts;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneCodeModel implements Parcelable
{

    /**
     * Android calls this static CREATOR to rebuild instances and typed arrays when reading from a
     * Parcel.
     */
    public static final Parcelable.Creator<PhoneCodeModel> CREATOR = new Parcelable.Creator<PhoneCodeModel>()
    {
        @Override
        public PhoneCodeModel createFromParcel(Parcel source)
        {
            return new PhoneCodeModel(source);
        }

        @Override
        public PhoneCodeModel[] newArray(int size)
        {
            return new PhoneCodeModel[size];
        }
    };
    private String mPhoneCode;
    private String mCountryTwoCharCode;
    private String mCountryDisplayName;

    /**
     * Arguments are taken as display name, code, then phone code, which is the reverse of the
     * parcel order.
     */
    public PhoneCodeModel(String countryDisplayName, String countryTwoCharCode, String phoneCode)
    {
        mCountryDisplayName = countryDisplayName;
        mCountryTwoCharCode = countryTwoCharCode;
        mPhoneCode = phoneCode;
    }

    protected PhoneCodeModel(Parcel in)
    {
        mPhoneCode = in.readString();
        mCountryTwoCharCode = in.readString();
        mCountryDisplayName = in.readString();
    }

    public String getCountryDisplayName()
    {
        return mCountryDisplayName;
    }

    public String getCountryTwoCharCode()
    {
        return mCountryTwoCharCode;
    }

    public String getPhoneCode()
    {
        return mPhoneCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mPhoneCode);
        dest.writeString(mCountryTwoCharCode);
        dest.writeString(mCountryDisplayName);
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }
}
