/*
 * Checks NameValidator's two overloads: a single speaker given as a name and a language code, and
 * a list of Notes that must hold exactly two speakers who are all valid.
 */
package com.jalranex.drotrlocal.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalranex.drotrlocal.db.entity.Note;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The speaker rules that gate the conversation (ConversationSetupPresenter and ConversationPresenter). */
public class NameValidatorTest {

    @Test
    public void aSpeakerNeedsANameAndARealLanguage() {
        // Surrounding spaces are accepted, but a blank or null name is not.
        assertTrue(NameValidator.isValid(" Me ", "en-US"));
        assertFalse(NameValidator.isValid("   ", "en-US"));
        assertFalse(NameValidator.isValid(null, "en-US"));
        assertFalse(NameValidator.isValid("Me", ""));      // no language picked
        assertFalse(NameValidator.isValid("Me", null));    // a name not in the catalogue
        assertFalse(NameValidator.isValid("Me", "hint"));  // the catalogue's placeholder
    }

    @Test
    public void aConversationNeedsExactlyTwoValidSpeakers() {
        Note owner = new Note("Me", "en-US", true);
        // Two valid speakers pass; a placeholder language, a null entry, a single speaker or a
        // null list each fail.
        assertTrue(NameValidator.isValid(Arrays.asList(owner, new Note("Anna", "de-DE", false))));
        assertFalse(NameValidator.isValid(Arrays.asList(owner, new Note("Anna", "hint", false))));
        assertFalse(NameValidator.isValid(Arrays.asList(owner, null)));
        assertFalse(NameValidator.isValid(Collections.singletonList(owner)));
        assertFalse(NameValidator.isValid(null));
    }
}
