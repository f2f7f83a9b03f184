package com.jalranex.drotrlocal.db.dao;

import com.jalranex.drotrlocal.db.entity.Note;

import java.util.List;

/**
 * The users table: one Note row per saved speaker (name, language, owner flag).
 */
public interface UserDao {

    long insert(Note note);

    /** The most recently saved owner (true) or guest (false), or null when none is stored. */
    Note getByOwner(boolean isOwner);

    Note getById(long id);

    List<Note> getByIds(List<Long> ids);
}
