/*
 * Keeps translated text per message in the translations table, read and written as
 * TranscriptSegment objects. The constructor prepares the insert adapter and a shared delete
 * statement; insert and deleteByMessage run in a transaction of their own, and getByMessage
 * returns the first matching row or null.
 */
package com.jalranex.drotrlocal.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.jalranex.drotrlocal.db.entity.TranscriptSegment;

/**
 * Room DAO for the translations table, read and written as TranscriptSegment objects: message_id
 * is the segment's first value (startTime), user_id its second (endTime) and translated_text its
 * text, in the order ConversationPresenter.saveMessageRecord passes them.
 */
public class TranslationDaoImpl implements TranslationDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<TranscriptSegment> insertAdapter;

    private final SharedSQLiteStatement deleteByMessageStatement;

    public TranslationDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<TranscriptSegment>(database) {
            @Override
            public String createQuery() {
                // A row id of 0 becomes NULL through nullif so SQLite assigns it; a nonzero id
                // that already exists makes OR ABORT throw and the transaction roll back.
                return "INSERT OR ABORT INTO `translations`(`id`,`message_id`,`user_id`,`translated_text`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TranscriptSegment value) {
                stmt.bindLong(1, value.getRowId());
                stmt.bindLong(2, value.getStartTime());
                stmt.bindLong(3, value.getEndTime());
                // Only translated_text can be NULL; the other three values are longs and are
                // always bound.
                if (value.getText() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getText());
                }
            }
        };
        this.deleteByMessageStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM translations WHERE message_id = ?";
            }
        };
    }

    @Override
    public long insert(TranscriptSegment transcript) {
        this.database.beginTransaction();
        try {
            // Returns the new row id; on an exception endTransaction runs without
            // setTransactionSuccessful, so nothing is kept.
            long _result = insertAdapter.insertAndReturnId(transcript);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public TranscriptSegment getByMessage(long messageId) {
        // LIMIT 1 without ORDER BY: if several rows share the message_id, which one comes back is
        // up to SQLite.
        final String _sql = "SELECT * FROM translations WHERE message_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, messageId);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final TranscriptSegment _result;
            // moveToFirst is false on an empty result, which yields null; column indexes are
            // looked up only when a row exists.
            if (_cursor.moveToFirst()) {
                // Values go to the constructor in the order message_id, user_id, translated_text,
                // and the row id is set after construction.
                _result = new TranscriptSegment(_cursor.getLong(_cursor.getColumnIndexOrThrow("message_id")),
                        _cursor.getLong(_cursor.getColumnIndexOrThrow("user_id")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("translated_text")));
                _result.setRowId(_cursor.getLong(_cursor.getColumnIndexOrThrow("id")));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByMessage(long messageId) {
        // Acquire comes before the transaction and release after endTransaction, in finally, so
        // the shared statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteByMessageStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.bindLong(1, messageId);
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            deleteByMessageStatement.release(_stmt);
        }
    }
}
