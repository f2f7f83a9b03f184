package com.jalranex.drotrlocal.db.dao;

import com.jalranex.drotrlocal.db.entity.DialogLink;

import java.util.List;

/**
 * The users_in_rooms table: which users take part in which room.
 */
public interface UserInRoomDao {

    void insertAll(List<DialogLink> links);

    List<Long> getUserIds(long roomId);

    void deleteByRoom(long roomId);
}
