package com.jalranex.drotrlocal.db.dao;

import com.jalranex.drotrlocal.db.entity.PhraseRecord;

import java.util.List;

/**
 * The messages table: each recognised phrase of a room.
 */
public interface MessageDao {

    long insert(PhraseRecord record);

    /** The room's messages in the order they were saved. */
    List<PhraseRecord> getByRoom(long roomId);

    void deleteByRoom(long roomId);
}
