/*
 * Holds a fixed set of language codes with names in the default locale. A subset of codes also has
 * a regional tag, and a code counts as recognition-supported exactly when it has such a tag. The
 * constructor fills the two forward tables entry by entry, then derives the reverse table and the
 * name set from the code table. getInstance() builds the singleton and, on that first call only,
 * loads chatOnlyLabel from resources. getLanguageDisplayName() appends that label in parentheses
 * for codes without a tag. getLanguageTwoCharCode() strips parenthesized text before the reverse
 * lookup, so both forms of a name map back to the same code.
 */
package com.jalranex.droidtranslator.model.dicts;

import android.content.Context;

import com.jalranex.droidtranslator.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class LanguagesDictionary
{

    /**
     * Holds the plain names without the chat-only suffix, in natural String order.
     */
    private final Set<String> languagesDisplayNames = new TreeSet<>();
    /**
     * Maps each code to its name as rendered in the default locale at construction time. Its key
     * set defines which languages exist.
     */
    private final Hashtable<String, String> twoCharCodesDictionary = new Hashtable<>();
    /**
     * Maps a name back to its code and is filled only by the loop at the end of the constructor.
     * If two codes rendered to the same name, the one reached later in key iteration wins.
     */
    private final Hashtable<String, String> reverseTwoCharCodesDictionary = new Hashtable<>();
    /**
     * Only codes with a regional tag appear here, and a key's presence alone decides recognition
     * support. The tag's language part can differ from the key: "tl" maps to "fil-PH" and "no" to
     * "nb-NO".
     */
    private final Hashtable<String, String> extendedTwoCharCodesDictionary = new Hashtable<>();
    /**
     * This is static and is set by getInstance. It stays "" until getInstance has run
     * once.
     */
    private static String chatOnlyLabel = "";

    private static LanguagesDictionary ref;

    /**
     * new Locale(code).getDisplayLanguage() returns the code itself when the platform has no name
     * for it. In that case the raw code becomes the display name and the reverse key.
     */
    private LanguagesDictionary()
    {
        // Each language is one code-table line. A second line adds a regional tag only when
        // recognition is supported. To add a language, add the first line, plus the tag line if it
        // should not be labelled chat-only.
        twoCharCodesDictionary.put("af", new Locale("af").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("af", "af-ZA");
        // No tag follows "sq", so it is shown with the chat-only suffix.
        twoCharCodesDictionary.put("sq", new Locale("sq").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("am", new Locale("am").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("am", "am-ET");
        twoCharCodesDictionary.put("hy", new Locale("hy").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("hy", "hy-AM");
        twoCharCodesDictionary.put("az", new Locale("az").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("az", "az-AZ");
        twoCharCodesDictionary.put("be", new Locale("be").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("bn", new Locale("bn").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("bn", "bn-BD");
        twoCharCodesDictionary.put("bs", new Locale("bs").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("ny", new Locale("ny").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("hr", new Locale("hr").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("hr", "hr-HR");
        twoCharCodesDictionary.put("da", new Locale("da").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("da", "da-DK");
        twoCharCodesDictionary.put("et", new Locale("et").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("tl", new Locale("tl").getDisplayLanguage(Locale.getDefault()));
        // The key stays "tl", but recognition uses the tag "fil-PH".
        extendedTwoCharCodesDictionary.put("tl", "fil-PH");
        twoCharCodesDictionary.put("fy", new Locale("fy").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("ka", new Locale("ka").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ka", "ka-GE");
        twoCharCodesDictionary.put("el", new Locale("el").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("el", "el-GR");
        twoCharCodesDictionary.put("ht", new Locale("ht").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("is", new Locale("is").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("is", "is-IS");
        twoCharCodesDictionary.put("ig", new Locale("ig").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("ga", new Locale("ga").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("kn", new Locale("kn").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("kn", "kn-IN");
        twoCharCodesDictionary.put("kk", new Locale("kk").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("km", new Locale("km").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("km", "km-KH");
        twoCharCodesDictionary.put("ku", new Locale("ku").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("ky", new Locale("ky").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("lo", new Locale("lo").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("lo", "lo-LA");
        twoCharCodesDictionary.put("lv", new Locale("lv").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("lv", "lv-LV");
        twoCharCodesDictionary.put("lt", new Locale("lt").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("lt", "lt-LT");
        twoCharCodesDictionary.put("lb", new Locale("lb").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("mk", new Locale("mk").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("mg", new Locale("mg").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("ml", new Locale("ml").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ml", "ml-IN");
        twoCharCodesDictionary.put("mt", new Locale("mt").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("mr", new Locale("mr").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("mr", "mr-IN");
        twoCharCodesDictionary.put("mn", new Locale("mn").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("ne", new Locale("ne").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ne", "ne-NP");
        twoCharCodesDictionary.put("fa", new Locale("fa").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("fa", "fa-IR");
        twoCharCodesDictionary.put("pa", new Locale("pa").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("sm", new Locale("sm").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("gd", new Locale("gd").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("sr", new Locale("sr").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("sr", "sr-RS");
        twoCharCodesDictionary.put("sd", new Locale("sd").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("si", new Locale("si").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("si", "si-LK");
        twoCharCodesDictionary.put("sl", new Locale("sl").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("sl", "sl-SI");
        twoCharCodesDictionary.put("tg", new Locale("tg").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("ta", new Locale("ta").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ta", "ta-IN");
        twoCharCodesDictionary.put("ur", new Locale("ur").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ur", "ur-IN");
        twoCharCodesDictionary.put("uz", new Locale("uz").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("yo", new Locale("yo").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("zu", new Locale("zu").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("zu", "zu-ZA");
        twoCharCodesDictionary.put("ar", new Locale("ar").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ar", "ar-EG");
        // English recognition uses the British tag "en-GB".
        twoCharCodesDictionary.put("en", new Locale("en").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("en", "en-GB");
        twoCharCodesDictionary.put("ru", new Locale("ru").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ru", "ru-RU");
        twoCharCodesDictionary.put("de", new Locale("de").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("de", "de-DE");
        twoCharCodesDictionary.put("fr", new Locale("fr").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("fr", "fr-FR");
        twoCharCodesDictionary.put("es", new Locale("es").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("es", "es-ES");
        twoCharCodesDictionary.put("pt", new Locale("pt").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("pt", "pt-PT");
        twoCharCodesDictionary.put("it", new Locale("it").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("it", "it-IT");
        twoCharCodesDictionary.put("cs", new Locale("cs").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("cs", "cs-CZ");
        twoCharCodesDictionary.put("tr", new Locale("tr").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("tr", "tr-TR");
        twoCharCodesDictionary.put("bg", new Locale("bg").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("bg", "bg-BG");
        twoCharCodesDictionary.put("ja", new Locale("ja").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ja", "ja-JP");
        twoCharCodesDictionary.put("ko", new Locale("ko").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ko", "ko-KR");
        twoCharCodesDictionary.put("pl", new Locale("pl").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("pl", "pl-PL");
        twoCharCodesDictionary.put("uk", new Locale("uk").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("uk", "uk-UA");
        twoCharCodesDictionary.put("sv", new Locale("sv").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("sv", "sv-SE");
        twoCharCodesDictionary.put("sk", new Locale("sk").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("sk", "sk-SK");
        twoCharCodesDictionary.put("ro", new Locale("ro").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ro", "ro-RO");
        twoCharCodesDictionary.put("he", new Locale("he").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("he", "he-IL");
        twoCharCodesDictionary.put("th", new Locale("th").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("th", "th-TH");
        twoCharCodesDictionary.put("ca", new Locale("ca").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ca", "ca-ES");
        // "zh" has no tag, so Chinese is listed as chat-only.
        twoCharCodesDictionary.put("zh", new Locale("zh").getDisplayLanguage(Locale.getDefault()));
        twoCharCodesDictionary.put("nl", new Locale("nl").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("nl", "nl-NL");
        twoCharCodesDictionary.put("fi", new Locale("fi").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("fi", "fi-FI");
        twoCharCodesDictionary.put("hu", new Locale("hu").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("hu", "hu-HU");
        twoCharCodesDictionary.put("id", new Locale("id").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("id", "id-ID");
        twoCharCodesDictionary.put("ms", new Locale("ms").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("ms", "ms-MY");
        twoCharCodesDictionary.put("no", new Locale("no").getDisplayLanguage(Locale.getDefault()));
        // The key is "no", while its recognition tag uses the "nb" language part.
        extendedTwoCharCodesDictionary.put("no", "nb-NO");
        twoCharCodesDictionary.put("vi", new Locale("vi").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("vi", "vi-VN");
        twoCharCodesDictionary.put("hi", new Locale("hi").getDisplayLanguage(Locale.getDefault()));
        extendedTwoCharCodesDictionary.put("hi", "hi-IN");
        // The reverse table and name set are derived here, after every put. This loop must stay
        // the last step, or entries added below it would have no reverse lookup and no entry in
        // getLanguagesNames().
        for (String code : twoCharCodesDictionary.keySet())
        {
            String displayName = twoCharCodesDictionary.get(code);
            reverseTwoCharCodesDictionary.put(displayName, code);
            languagesDisplayNames.add(displayName);
        }
    }

    /**
     * The context is read only when the instance is first built, and the method is not
     * synchronized. The label is set after construction, so it never enters a table and is added
     * only when a name is read.
     */
    public static LanguagesDictionary getInstance(Context context)
    {
        if (ref == null)
        {
            ref = new LanguagesDictionary();
            chatOnlyLabel = context.getResources().getString(R.string.chat_only_label);
        }
        return ref;
    }

    /**
     * Each call builds fresh Lang objects with isSelected false. The sort uses String.compareTo on
     * the labelled names, so it is case-sensitive and ordered by character code, unlike the
     * Collator sort used for countries.
     */
    public List<Lang> getLanguages()
    {
        List<Lang> languages = new ArrayList<Lang>();
        for (String code : twoCharCodesDictionary.keySet())
        {
            languages.add(new Lang(code, getLanguageDisplayName(code), isRecognitionSupported(code)));
        }

        Collections.sort(languages, (lang1, lang2) -> lang1.displayName.compareTo(lang2.displayName));
        return languages;
    }

    /**
     * This returns a new list copied from the set, so callers may change it. These names lack the
     * chat-only suffix, so they differ from getLanguages() names for codes without a tag.
     */
    public List<String> getLanguagesNames()
    {
        List<String> languages = new ArrayList<String>();
        languages.addAll(languagesDisplayNames);
        return languages;
    }

    /**
     * With an English default, "de" gives "German" because it has a tag. "sq" gives "Albanian"
     * followed by the label in parentheses.
     */
    public String getLanguageDisplayName(String code)
    {
        if (code == null || code.isEmpty())
            return "";

        String displayName = twoCharCodesDictionary.get(code);
        if (isRecognitionSupported(code))
            return displayName;
        return displayName + " (" + chatOnlyLabel + ")";
    }

    public String getLanguageTwoCharCode(String displayName)
    {
        if (displayName == null || displayName.isEmpty())
            return "";

        // A labelled name is reduced to its plain form before lookup, so "Albanian (…)" becomes
        // "Albanian" and maps to "sq". An unknown name returns null.
        return reverseTwoCharCodesDictionary.get(removeTextInParenthesises(displayName));
    }

    public String getLanguagesExtendedTwoCharCode(String twoCharCode)
    {
        if (twoCharCode == null || twoCharCode.isEmpty())
            return "";

        // The result is null for a code without a tag, which is the null test
        // isRecognitionSupported() relies on. Empty input returns "", which that test would count
        // as supported. The callers in this class pass only table keys or codes that were already
        // checked for emptiness.
        return extendedTwoCharCodesDictionary.get(twoCharCode);
    }

    private boolean isRecognitionSupported(String twoCharCode)
    {
        return getLanguagesExtendedTwoCharCode(twoCharCode) != null;
    }

    /**
     * Only the first "(" and the first ")" are used, and the "(" must come first. Example:
     * "Albanian (Chat only)" gives openP 9 and closeP 20. Removing characters 9 to 19 leaves
     * "Albanian ", which trims to "Albanian".
     */
    public static String removeTextInParenthesises(String text)
    {
        StringBuilder sb = new StringBuilder(text);
        int openP = sb.indexOf("(");
        // indexOf returns -1 when there is no ")", so closeP is 0 and the test below fails. Text
        // without parentheses is only trimmed.
        int closeP = sb.indexOf(")") + 1;

        if (openP >= 0 && closeP > 0)
        {
            sb.replace(sb.indexOf("("), sb.indexOf(")") + 1, "");
        }
        return sb.toString().trim();
    }

    /**
     * A language entry for lists and pickers. equals() and hashCode() use only twoCharCode, so a
     * Lang made with the one-argument constructor matches a fully filled Lang for the same code in
     * a list or a hash set.
     */
    public static class Lang implements Serializable
    {
        private final String twoCharCode;
        private String displayName;
        private boolean recognitionAvailable;

        /**
         * This selection flag is mutable and left out of equals and hashCode, so toggling it does
         * not move an entry within a HashSet.
         */
        private boolean isSelected;

        /**
         * This leaves displayName null and recognitionAvailable false, so toString() returns null.
         */
        public Lang(String twoCharCode)
        {
            this.twoCharCode = twoCharCode;
        }

        public Lang(String twoCharCode, String displayName, boolean recognitionAvailable)
        {
            this.twoCharCode = twoCharCode;
            this.displayName = displayName;
            this.recognitionAvailable = recognitionAvailable;
        }

        public String getTwoCharCode()
        {
            return twoCharCode;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public boolean isRecognitionAvailable()
        {
            return recognitionAvailable;
        }

        public boolean isSelected()
        {
            return isSelected;
        }

        public void setSelected(boolean selected)
        {
            isSelected = selected;
        }

        /**
         * Returns the display name as given, which already carries any chat-only suffix.
         */
        @Override
        public String toString()
        {
            return displayName;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Lang lang = (Lang) o;
            return twoCharCode.equals(lang.twoCharCode);
        }

        @Override
        public int hashCode()
        {
            return twoCharCode.hashCode();
        }
    }
}
