/*
 * Stores and loads a room's recognised phrases in the messages table through Room's statement
 * helpers. The constructor prepares one insert adapter and one shared delete statement, and the
 * methods reuse them: insert binds a PhraseRecord and returns the new row id, getByRoom rebuilds
 * records from a cursor, and deleteByRoom removes a room's rows. Each write runs in its own
 * transaction, so a statement that throws leaves the table as it was.
 */
package com.jalranex.drotrlocal.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.jalranex.drotrlocal.db.entity.PhraseRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the messages table, read and written as PhraseRecord objects: user_id is the
 * record's first value (endTime), room_id its second (startTime), msg_original its text and date
 * its last value (speakerId), in the order ConversationPresenter.saveMessage passes them.
 */
public class MessageDaoImpl implements MessageDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<PhraseRecord> insertAdapter;

    private final SharedSQLiteStatement deleteByRoomStatement;

    public MessageDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<PhraseRecord>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends a row id of 0 as NULL so SQLite picks a new id; any other row
                // id is stored as given, and OR ABORT makes the insert throw if that id is already
                // taken.
                return "INSERT OR ABORT INTO `messages`(`id`,`room_id`,`user_id`,`msg_original`,`date`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PhraseRecord value) {
                stmt.bindLong(1, value.getRowId());
                stmt.bindLong(2, value.getStartTime());
                stmt.bindLong(3, value.getEndTime());
                // msg_original may hold NULL, so a missing text is bound as NULL instead of being
                // passed to bindString.
                if (value.getText() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getText());
                }
                stmt.bindLong(5, value.getSpeakerId());
            }
        };
        this.deleteByRoomStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM messages WHERE room_id = ?";
            }
        };
    }

    @Override
    public long insert(PhraseRecord record) {
        this.database.beginTransaction();
        try {
            // Returns the id SQLite gave the row; if the insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back.
            long _result = insertAdapter.insertAndReturnId(record);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<PhraseRecord> getByRoom(long roomId) {
        // ORDER BY id lists the oldest insert first, since a row inserted with a NULL id gets a
        // larger id than the rows already there.
        final String _sql = "SELECT * FROM messages WHERE room_id = ? ORDER BY id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, roomId);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfRoomId = _cursor.getColumnIndexOrThrow("room_id");
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfMsgOriginal = _cursor.getColumnIndexOrThrow("msg_original");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            // getCount sizes the list to the row count; a room with no messages gives an empty
            // list, not null.
            final List<PhraseRecord> _result = new ArrayList<PhraseRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Columns go to the constructor in the order user_id, room_id, msg_original, date;
                // the row id is set afterwards because the constructor takes none.
                final PhraseRecord _item = new PhraseRecord(_cursor.getLong(_cursorIndexOfUserId),
                        _cursor.getLong(_cursorIndexOfRoomId), _cursor.getString(_cursorIndexOfMsgOriginal),
                        _cursor.getLong(_cursorIndexOfDate));
                _item.setRowId(_cursor.getLong(_cursorIndexOfId));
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
        // The statement is acquired before the transaction and released in finally after it ends,
        // so it is returned even if the delete throws.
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
