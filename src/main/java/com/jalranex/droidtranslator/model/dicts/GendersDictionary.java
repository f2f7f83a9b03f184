/*
 * Maps the codes "male" and "female" to localized resource strings and back. getInstance() builds
 * the singleton from the first Context it receives and ignores the argument on later calls.
 * getGenders() instead reads the strings through DROTRApp's application context on every call. It
 * puts a prompt string first, ahead of the two genders.
 */
package com.jalranex.droidtranslator.model.dicts;

import android.content.Context;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GendersDictionary
{

    private final Set<String> gendersDisplayNames = new TreeSet<String>();
    private final Hashtable<String, String> codesDictionary = new Hashtable<String, String>();
    private final Hashtable<String, String> reverseCodesDictionary = new Hashtable<String, String>();


    private static GendersDictionary ref;

    /**
     * Resource strings are resolved only once, here. After a language change the two lookup
     * methods still use the old strings.
     */
    private GendersDictionary(Context context)
    {
        codesDictionary.put("male", context.getResources().getString(R.string.male));
        reverseCodesDictionary.put(context.getResources().getString(R.string.male),"male" );

        codesDictionary.put("female", context.getResources().getString(R.string.female));
        reverseCodesDictionary.put(context.getResources().getString(R.string.female),"female" );


    }

    public static GendersDictionary getInstance(Context context)
    {
        if (ref == null)
        {
            ref = new GendersDictionary(context);
        }
        return ref;
    }

    public List<String> getGenders()
    {
        List<String> genders = new ArrayList<String>();

        // The prompt is at index 0, followed by male and female. Only the entries at index 1 and 2
        // map back through getGenderCode().
        genders.add(DROTRApp.getAppContext().getResources().getString(R.string.register_hint_select_your_gender));
        genders.add(DROTRApp.getAppContext().getResources().getString(R.string.male));
        genders.add(DROTRApp.getAppContext().getResources().getString(R.string.female));

        return genders;
    }

    public String getGenderDisplayName(String code)
    {
        if (code == null || code.isEmpty())
            return "";

        // Any code other than "male" or "female" returns null.
        return codesDictionary.get(code);
    }

    public String getGenderCode(String gender)
    {
        if (gender == null || gender.isEmpty())
            return "";

        // The match is exact against the localized strings. Passing the prompt string returns
        // null.
        return reverseCodesDictionary.get(gender);
    }

}
