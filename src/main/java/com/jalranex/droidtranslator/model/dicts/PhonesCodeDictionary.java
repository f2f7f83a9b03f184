package com.jalranex.droidtranslator.model.dicts;

import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Phones dictionary
 */
public class PhonesCodeDictionary
{
    private static final String TAG = PhonesCodeDictionary.class.getSimpleName();
    /**
     * Each phone code entry is split at its first "#": the part before it is the country code and
     * the rest is the dialing code.
     */
    private static final String SEPARATOR = "#";

    private static PhonesCodeDictionary mInstance;

    private String[] mPhoneCodesList;
    private List<PhoneCodeModel> mPhoneCodes;
    private CountriesDictionary mCountriesDictionary;

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    public static PhonesCodeDictionary getInstance()
    {
        if (mInstance == null)
            mInstance = new PhonesCodeDictionary();

        return mInstance;
    }

    /**
     * Returns null when the code list has not been loaded yet. Entries with an empty code, an
     * empty dialing code or no country display name are dropped. The rest are sorted by display
     * name, ignoring case.
     */
    private List<PhoneCodeModel> fillPhoneCodeModels(CountriesDictionary countriesDictionary)
    {
        if (mPhoneCodesList != null)
        {
            List<PhoneCodeModel> phoneCodeModels = new ArrayList<>();

            for (String phoneCodeString : mPhoneCodesList)
            {
                int separatorIndex = phoneCodeString.indexOf(SEPARATOR);
                // For example, "xx#+123" gives code "xx" and phoneCode "+123".
                String code = phoneCodeString.substring(0, separatorIndex); //String representation of code part
                String phoneCode = phoneCodeString.substring(separatorIndex + 1, phoneCodeString.length()); //int representation of phone code as String

                // The lookup uses the lowercased code, but the model keeps the code in its
                // original case.
                String displayCountryName = countriesDictionary.getCountryDisplayName(code.toLowerCase()); //Getting string of a country display name by the code name

                //If input data have data - adding it. And skipping if one of the data is not exist
                if (displayCountryName != null && !displayCountryName.isEmpty() && !phoneCode.isEmpty() && !code.isEmpty())
                {
                    PhoneCodeModel phoneCodeModel = new PhoneCodeModel(displayCountryName, code, phoneCode);
                    phoneCodeModels.add(phoneCodeModel);
                }
            }

            //Sorting models by display name of the country
            Collections.sort(phoneCodeModels, (pcm1, pcm2) -> pcm1.getCountryDisplayName().compareToIgnoreCase(pcm2.getCountryDisplayName()));

            return phoneCodeModels;
        }
        else
            return null;
    }

    public void getPhoneCodesAsync(IPhoneCodesPreparedListener callback)
    {
        // The list is loaded and built only when nothing is cached, so an empty result is rebuilt
        // on every call. A cached list goes to the callback directly, on the calling thread.
        if(mPhoneCodes == null || mPhoneCodes.isEmpty())
        {
            // On failure the error is only logged and the callback is never called.
            Observable.fromCallable((Callable<List<PhoneCodeModel>>) () -> {
                mPhoneCodesList = DROTRApp.getAppContext().getResources().getStringArray(R.array.international_dialing_array); //Getting existing phone codes
                mCountriesDictionary = CountriesDictionary.getInstance(); //Getting the instance of the countries dictionary
                mPhoneCodes = fillPhoneCodeModels(mCountriesDictionary); //Building phone code models from the list

                return mPhoneCodes;
            })
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (Consumer<List<PhoneCodeModel>>) callback::codesPrepared,
                            (Consumer<Throwable>) error -> Log.e(TAG, "Error getting phone codes: " + error.getMessage())
                    );
        }
        else
            callback.codesPrepared(mPhoneCodes);
    }

    public interface IPhoneCodesPreparedListener
    {
        void codesPrepared(List<PhoneCodeModel> phoneCodeModels);
    }

}
