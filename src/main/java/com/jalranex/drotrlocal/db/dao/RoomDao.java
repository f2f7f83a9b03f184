package com.jalranex.drotrlocal.db.dao;

import com.jalranex.drotrlocal.db.entity.ConversationEntity;

import java.util.List;

/**
 * The rooms table: one row per conversation.
 */
public interface RoomDao {

    long insert(ConversationEntity room);

    List<ConversationEntity> getAll();

    void deleteById(long id);
}
