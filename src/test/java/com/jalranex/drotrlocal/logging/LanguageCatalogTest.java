/*
 * Checks the LanguageCatalog singleton and its static lookups. Entry 0 of the catalogue is the
 * "hint" placeholder, not a language. The lookups turn a speaker's code into a translation or flag
 * code.
 */
package com.jalranex.drotrlocal.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lookups between the language a speaker picks by name and the codes speech, translation and flags take. */
@RunWith(RobolectricTestRunner.class)
public class LanguageCatalogTest {

    private final LanguageCatalog catalog = LanguageCatalog.getInstance();

    @Test
    public void theHintEntryIsNoLanguage() {
        // The placeholder's name maps back to "hint", but it has no display name, catalogue entry
        // or flag.
        assertEquals("hint", catalog.getLanguageCodes().get(0));
        assertEquals("hint", catalog.getLanguageCode(catalog.getLanguageNames().get(0)));
        assertEquals("", LanguageCatalog.getLanguageName("hint"));
        assertNull(catalog.findByLanguage(catalog.getLanguageNames().get(0)));
        assertEquals("", LanguageCatalog.getFlagCode("hint"));
    }

    @Test
    public void translationAndFlagCodes() {
        // pt-BR is cut to "pt" for translation; a null code gives null, and an unknown code gives
        // an empty flag.
        assertEquals("pt", LanguageCatalog.getLocaleCode("pt-BR"));
        assertEquals("zh-TW", LanguageCatalog.getLocaleCode("zh-TW"));   // traditional stays apart from zh-CN
        assertNull(LanguageCatalog.getLocaleCode(null));
        assertEquals("gb", LanguageCatalog.getFlagCode("en-GB"));
        assertEquals("", LanguageCatalog.getFlagCode("xx-XX"));
    }
}
