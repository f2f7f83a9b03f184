/*
 * Links users to rooms in the users_in_rooms table and reads or removes a room's links. The
 * constructor builds the insert adapter and a shared delete statement; insertAll binds each
 * DialogLink in turn, getUserIds reads only the user_id column, and deleteByRoom clears every link
 * of a room inside its own transaction.
 */
package com.jalranex.drotrlocal.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.jalranex.drotrlocal.db.entity.DialogLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the users_in_rooms table (DialogLink rows).
 */
public class UserInRoomDaoImpl implements UserInRoomDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<DialogLink> insertAdapter;

    private final SharedSQLiteStatement deleteByRoomStatement;

    public UserInRoomDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<DialogLink>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `users_in_rooms`(`id`,`room_id`,`user_id`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DialogLink value) {
                // DialogLink has no id setter, so a link built by its constructor gives 0 here and
                // nullif lets SQLite assign each row a new id.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getRoomId());
                stmt.bindLong(3, value.getUserId());
            }
        };
        this.deleteByRoomStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM users_in_rooms WHERE room_id = ?";
            }
        };
    }

    /** All links go in one transaction: either every one is stored or none. */
    @Override
    public void insertAll(List<DialogLink> links) {
        this.database.beginTransaction();
        try {
            // The adapter binds and runs the statement once per element; an empty list inserts
            // nothing and the transaction still commits.
            insertAdapter.insert(links);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<Long> getUserIds(long roomId) {
        // No DISTINCT, so a user linked twice to the room appears twice in the list, and an
        // unknown room gives an empty list.
        final String _sql = "SELECT user_id FROM users_in_rooms WHERE room_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, roomId);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                // Index 0 is user_id, the only selected column; a NULL there becomes a null entry
                // rather than 0.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByRoom(long roomId) {
        // Acquire comes before the transaction and release after it ends, in finally, so the
        // shared statement goes back even if the delete throws; a room with no links deletes
        // nothing.
        final SupportSQLiteStatement _stmt = deleteByRoomStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.bindLong(1, roomId);
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            deleteByRoomStatement.release(_stmt);
        }
    }
}
