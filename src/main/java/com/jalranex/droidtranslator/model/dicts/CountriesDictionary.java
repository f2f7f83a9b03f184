/*
 * Builds a country list and lookup tables from every locale the platform reports, with names in
 * the default locale. The private constructor walks Locale.getAvailableLocales(). It skips locales
 * that have no country name and locales whose lowercased country code is in the exclusion list.
 * For each remaining locale it fills a Collator-sorted name list and three hashtables.
 * getInstance() creates the single instance lazily, and the lookup methods only read the tables
 * afterwards. Names are fixed when the instance is built, so a later change of default locale is
 * not picked up.
 */
package com.jalranex.droidtranslator.model.dicts;

import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class CountriesDictionary
{

    private final List<String> countriesDisplayNames = new ArrayList<String>();
    private final Hashtable<String, String> twoCharCodesDictionary = new Hashtable<String, String>();
    private final Hashtable<String, String> reverseTwoCharCodesDictionary = new Hashtable<String, String>();
    private final Hashtable<String, String> legacyReverseTwoCharCodesDictionary = new Hashtable<String, String>();

    private final List<String> exceptionCountriesCodes = Arrays.asList("001", "150", "419", "zg", "sp", "xb", "xa", "ax");

    private static CountriesDictionary ref;

    private CountriesDictionary()
    {
        Locale[] locales = Locale.getAvailableLocales();

        Set<String> countriesDisplayNamesTmp = new TreeSet<String>();

        String country;
        for (Locale loc : locales)
        {
            if (loc.getDisplayCountry(Locale.getDefault()) != null)
            {
                country = loc.getDisplayCountry(Locale.getDefault()).toLowerCase();
            }
            else
            {
                country = null;
            }

            // A language-only locale such as "en" has an empty country name, so it is skipped here
            // and never reaches the tables.
            if ((country == null) || ("".equals(country)) || exceptionCountriesCodes.contains(loc.getCountry().toLowerCase()))
                continue;

            countriesDisplayNamesTmp.add(loc.getDisplayCountry(Locale.getDefault()));
            // The key is the default-locale name exactly as shown to the user, not lowercased. A
            // later locale with the same name overwrites the earlier entry, which gives the same
            // code anyway.
            reverseTwoCharCodesDictionary.put(loc.getDisplayCountry(Locale.getDefault()), loc.getCountry().toLowerCase());
            twoCharCodesDictionary.put(loc.getCountry().toLowerCase(), loc.getDisplayCountry(Locale.getDefault()));
            // This table is keyed by the country's name in the locale's own language, lowercased.
            // For example, de_DE gives the key "deutschland" mapped to "de".
            legacyReverseTwoCharCodesDictionary.put(loc.getDisplayCountry(loc).toLowerCase(), loc.getCountry().toLowerCase());
        }

        countriesDisplayNames.addAll(countriesDisplayNamesTmp);

        // Collator ordering follows the default locale's rules instead of raw character codes, so
        // accented names sort beside their base letters.
        Collections.sort(countriesDisplayNames, Collator.getInstance());
    }

    /**
     * The method is not synchronized. The first call scans every available locale to build the
     * tables.
     */
    public static CountriesDictionary getInstance()
    {
        if (ref == null)
        {
            ref = new CountriesDictionary();
        }
        return ref;
    }

    /**
     * This returns the internal list itself, so a caller that changes it changes what every later
     * caller sees.
     */
    public List<String> getCountries()
    {
        return countriesDisplayNames;
    }

    public String getCountryDisplayName(String twoCharCode)
    {
        if (twoCharCode == null || twoCharCode.isEmpty())
            return "";

        Log.d("TAG", "getCountryDisplayName(" + twoCharCode + ") ->" + reverseTwoCharCodesDictionary.get(twoCharCode));
        // Keys are stored lowercase, so "US" misses while "us" matches. Any miss returns "".
        return ((twoCharCodesDictionary.get(twoCharCode) == null) ? "" : twoCharCodesDictionary.get(twoCharCode));
    }

    public String getCountryTwoCharCode(String displayName)
    {
        if (displayName == null || displayName.isEmpty())
            return "";

        Log.d("TAG", "getCountryTwoCharCode(" + displayName + ") ->" + reverseTwoCharCodesDictionary.get(displayName));
        // The match is exact and case-sensitive against default-locale names. An unknown name
        // returns null, not "".
        return reverseTwoCharCodesDictionary.get(displayName);
    }

    public String getLegacyCountryTwoCharCode(String twoCharCode)
    {
        if (twoCharCode == null || twoCharCode.isEmpty())
            return "";

        return legacyReverseTwoCharCodesDictionary.get(twoCharCode);
    }
}
