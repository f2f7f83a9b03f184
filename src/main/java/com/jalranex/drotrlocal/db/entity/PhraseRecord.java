/*
 * Holds one timed phrase: its text, a speaker id, start and end times, and a row id that stays 0
 * until setRowId is called.
 */
package com.jalranex.drotrlocal.db.entity;

public class PhraseRecord {
   private long endTime,startTime,rowId;

    private String text;
    private long speakerId;

    /**
     * The parameters list endTime before startTime, the reverse of the assignment order below.
     */
    public PhraseRecord(long endTime, long startTime, String text, long speakerId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
        this.speakerId = speakerId;
    }

    /**
     * Reads the same field as getUserId, so the two always return the same value.
     */
    public long getEndTime(){
        return endTime;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getStartTime(){
        return startTime;
    }

    public String getText() {
        return text;
    }

    public long getSpeakerId() {
        return speakerId;
    }

    /**
     * The speaking user's row id, which ConversationPresenter passes first, in the endTime place.
     */
    public long getUserId() {
        return endTime;
    }
}
