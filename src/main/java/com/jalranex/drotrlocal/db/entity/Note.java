/*
 * Holds one note: the speaker's name, its text and whether it is final. The constructor fixes all
 * three, and the row id stays 0 until setRowId assigns it.
 */
package com.jalranex.drotrlocal.db.entity;

public class Note {

    private String text;
    private String speakerName;
    private long rowId;
    private boolean isFinal;

    public Note(String speakerName, String text, boolean isFinal) {
        this.speakerName = speakerName;
        this.text = text;
        this.isFinal = isFinal;
    }

    public String getText() {
        return text;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getSpeakerName() {
        return speakerName;
    }
}
