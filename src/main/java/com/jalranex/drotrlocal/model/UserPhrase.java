/*
 * Mutable pair of a phrase text and a flag saying whether it came from the active speaker;
 * Participant holds one as its last phrase.
 */
package com.jalranex.drotrlocal.model;

public class UserPhrase {
    private String phrase;
    private boolean phraseFromActiveSpeaker;

    public UserPhrase(String phrase, boolean activeSpeaker) {
        this.phrase = phrase;
        this.phraseFromActiveSpeaker = activeSpeaker;
    }

    /**
     * A default instance holds an empty string, not null, so callers can read getPhrase on a fresh
     * instance without a null check.
     */
    public UserPhrase() {
         phrase = "";
         phraseFromActiveSpeaker = false;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public boolean isPhraseFromActiveSpeaker() {
        return phraseFromActiveSpeaker;
    }

    public void setPhraseFromActiveSpeaker(boolean phraseFromActiveSpeaker) {
        this.phraseFromActiveSpeaker = phraseFromActiveSpeaker;
    }
}
