/*
 * Holds one transcript segment as text with start and end times. The row id is not a constructor
 * argument and stays 0 until setRowId assigns it.
 */
package com.jalranex.drotrlocal.db.entity;

public class TranscriptSegment {
    private long rowId;
    private long startTime;
    private long endTime;
    private String text;

    public TranscriptSegment(long startTime, long endTime, String text) {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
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

    public long getEndTime() {
        return endTime;
    }

    public String getText() {
        return text;
    }
}
