package com.jalranex.drotrlocal.logging;

import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The conversation languages. Each is kept by its BCP-47 code (e.g. "en-US"), which speech
 * recognition and text to speech take; the display name, the Translate v2 code ("en") and the
 * flag's country code are derived from it. Entry 0 of both lists is the placeholder "hint", which
 * spinners show before a language is picked.
 */
public class LanguageCatalog {

    private static final String HINT_CODE = "hint";
    private static final String HINT_NAME = "Choose language";

    private static final String[] CODES = {
            "ar-SA", "bg-BG", "cs-CZ", "da-DK", "de-DE", "el-GR", "en-GB", "en-US", "es-ES",
            "es-MX", "fi-FI", "fr-FR", "he-IL", "hi-IN", "hu-HU", "id-ID", "it-IT", "ja-JP",
            "ko-KR", "nb-NO", "nl-NL", "pl-PL", "pt-BR", "pt-PT", "ro-RO", "ru-RU", "sk-SK",
            "sv-SE", "th-TH", "tr-TR", "uk-UA", "vi-VN", "zh-CN", "zh-TW"
    };

    private static LanguageCatalog instance;

    private final List<String> languageCodes = new ArrayList<>();
    private final List<String> languageNames = new ArrayList<>();

    public static LanguageCatalog getInstance() {
        if (instance == null) {
            instance = new LanguageCatalog();
        }
        return instance;
    }

    private LanguageCatalog() {
        languageCodes.add(HINT_CODE);
        languageNames.add(HINT_NAME);
        for (String code : CODES) {
            languageCodes.add(code);
            languageNames.add(getDisplayName(Locale.forLanguageTag(code)));
        }
    }

    /** Codes in spinner order, "hint" first. */
    public List<String> getLanguageCodes() {
        return Collections.unmodifiableList(languageCodes);
    }

    /** Display names in the same order as getLanguageCodes. */
    public List<String> getLanguageNames() {
        return Collections.unmodifiableList(languageNames);
    }

    /** The code of a display name, or null when the name is not in the catalog. */
    public String getLanguageCode(String languageName) {
        int index = languageNames.indexOf(languageName);
        return index < 0 ? null : languageCodes.get(index);
    }

    /** The display name of a code, or "" when the code is not in the catalog. */
    public static String getLanguageName(String languageCode) {
        return getDisplayName(findByCode(languageCode));
    }

    /** The locale of a catalog code, or null when the code is not in the catalog. */
    public static Locale findByCode(String languageCode) {
        if (languageCode == null || !getInstance().languageCodes.contains(languageCode)
                || languageCode.equals(HINT_CODE)) {
            return null;
        }
        return Locale.forLanguageTag(languageCode);
    }

    /** The locale of a display name, or null when the name is not in the catalog. */
    public Locale findByLanguage(String languageName) {
        return findByCode(getLanguageCode(languageName));
    }

    /** "English (United States)" for en-US, in the device's language; "" for null. */
    public static String getDisplayName(Locale locale) {
        return locale == null ? "" : locale.getDisplayName();
    }

    /** The upper-case country of the locale ("US"), or "" for null. */
    public static String getCountryCode(Locale locale) {
        return locale == null ? "" : locale.getCountry();
    }

    /** The lower-case country of a catalog code, which names its flag ("us" for en-US). */
    public static String getFlagCode(String languageCode) {
        return getCountryCode(findByCode(languageCode)).toLowerCase(Locale.ROOT);
    }

    /**
     * The country of a code as written in an export's file name, where "_" became "-" ("en-US"
     * gives "us"); "" when it names no catalog language.
     */
    public static String countryCodeFor(String languageCode) {
        return getFlagCode(languageCode);
    }

    /**
     * The Translate v2 code of a catalog code: the language alone ("en" for en-US), except for
     * Chinese, where the region tells simplified (zh-CN) from traditional (zh-TW). null stays null.
     */
    public static String getLocaleCode(String languageCode) {
        if (languageCode == null) {
            return null;
        }
        if (languageCode.startsWith("zh")) {
            return languageCode;
        }
        int dash = languageCode.indexOf('-');
        return dash < 0 ? languageCode : languageCode.substring(0, dash);
    }

    /** Same as getLocaleCode: the language code the translation requests take. */
    public static String getTranslationLanguage(String languageCode) {
        return getLocaleCode(languageCode);
    }

    /**
     * A locale the text-to-speech engine has a voice for: the code's own locale if available,
     * else its language alone, else null.
     */
    public static Locale findLocale(String languageCode, TextToSpeech textToSpeech) {
        Locale locale = findByCode(languageCode);
        if (locale == null || textToSpeech == null) {
            return null;
        }
        if (textToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
            return locale;
        }
        Locale languageOnly = new Locale(locale.getLanguage());
        if (textToSpeech.isLanguageAvailable(languageOnly) >= TextToSpeech.LANG_AVAILABLE) {
            return languageOnly;
        }
        return null;
    }
}
