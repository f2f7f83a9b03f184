package com.jalranex.drotrlocal.db.entity;

/**
 * A row of the users_in_rooms table: the user (a Note row) taking part in the room.
 */
public class DialogLink {

    private long id;
    private long userId;
    private long roomId;

    public DialogLink(long userId, long roomId) {
        this.userId = userId;
        this.roomId = roomId;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public long getRoomId() {
        return roomId;
    }
}
