package com.jalranex.drotrlocal.db.entity;

/**
 * A row of the rooms table: one conversation, created at timestamp (epoch milliseconds). id is 0
 * until the row is stored and read back.
 */
public class ConversationEntity {

    private long id;
    private long timestamp;

    public ConversationEntity(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
