/*
 * Describes one conversation participant built from a stored Note, plus the translation language
 * and text-to-speech flag chosen by the caller. It keeps the participant's last spoken phrase, and
 * identity rests only on userId.
 */
package com.jalranex.drotrlocal.model;

import com.jalranex.drotrlocal.db.entity.Note;

public class Participant {

    private long userId;
    private boolean isTTSEnable;
    private String name;
    private String language;
    private String languageTranslate;
    private boolean isOwner;
    private UserPhrase mLastPhrase;

    /**
     * Maps note fields: row id to userId, speaker name to name, note text to language, final flag
     * to isOwner. The last phrase starts as an empty phrase not from the active speaker.
     */
    public Participant(Note note, String languageTranslate, boolean isTTSEnable) {
        mLastPhrase = new UserPhrase();
        this.userId = note.getRowId();
        this.name = note.getSpeakerName();
        this.language = note.getText();
        this.isOwner = note.isFinal();
        this.languageTranslate = languageTranslate;
        this.isTTSEnable = isTTSEnable;
    }

    public String getLanguageTranslate() {
        return languageTranslate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public boolean isTTSEnable() {
        return isTTSEnable;
    }

    public void setTTSEnable(boolean TTSEnable) {
        isTTSEnable = TTSEnable;
    }

    public UserPhrase getmLastPhrase() {
        return mLastPhrase;
    }

    public void setmLastPhrase(UserPhrase mLastPhrase) {
        this.mLastPhrase = mLastPhrase;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance is never equal to a Participant.
        if (o == null || getClass() != o.getClass()) return false;

        Participant that = (Participant) o;

        // Only userId counts, so renaming or changing language keeps two objects equal.
        return userId == that.userId;

    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id together: userId (1L << 32) | 1 gives 1 ^ 1 in
        // the low bits, so hash 0.
        return (int) (userId ^ (userId >>> 32));
    }
}
