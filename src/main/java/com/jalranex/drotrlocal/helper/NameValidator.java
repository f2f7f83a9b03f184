package com.jalranex.drotrlocal.helper;

import com.jalranex.drotrlocal.db.entity.Note;

import java.util.List;

/**
 * Checks the speakers entered for a conversation: a name that is not blank and a chosen language.
 */
public class NameValidator {

    /**
     * "hint" is the language catalog's placeholder entry, not a language.
     */
    public static boolean isValid(String name, String language) {
        return name != null && !name.trim().isEmpty()
                && language != null && !language.isEmpty() && !language.equals("hint");
    }

    /**
     * The owner and the guest: exactly two saved speakers, each valid.
     */
    public static boolean isValid(List<Note> users) {
        if (users == null || users.size() != 2) {
            return false;
        }
        for (Note user : users) {
            if (user == null || !isValid(user.getSpeakerName(), user.getText())) {
                return false;
            }
        }
        return true;
    }
}
