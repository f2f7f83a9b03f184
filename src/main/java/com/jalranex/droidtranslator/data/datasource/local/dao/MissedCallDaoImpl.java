/*
 * Stores missed call ids in the MISSED_CALLS table and looks them up, overriding ContactDao's
 * methods. insertTag writes a Tag's name as call_id through an insertion adapter inside a
 * transaction. findTagId queries the rowid for a call id and returns it boxed, with null meaning
 * absent. Both methods use the one RoomDatabase passed to the constructor.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.jalranex.droidtranslator.data.datasource.local.entity2.Tag;

/**
 * Room DAO for the MISSED_CALLS table. A Tag's name is the call id.
 */
public class MissedCallDaoImpl extends ContactDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<Tag> insertAdapter;

    public MissedCallDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<Tag>(database) {
            @Override
            public String createQuery() {
                // With OR REPLACE, a conflicting row is replaced instead of the insert failing.
                return "INSERT OR REPLACE INTO `MISSED_CALLS`(`call_id`) VALUES (?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final Tag value) {
                if (value.getName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getName());
                }
            }
        };
    }

    @Override
    public long insertTag(final Tag tag) {
        this.database.beginTransaction();
        try {
            // Returns the rowid of the written row; if the insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back.
            final long result = insertAdapter.insertAndReturnId(tag);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the rowid of the stored call id, or null when the call id is not stored.
     */
    @Override
    public Long findTagId(final String name) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT rowid FROM MISSED_CALLS WHERE call_id = ?", 1);
        // A null name binds NULL, and "call_id = NULL" is never true in SQL, so the method then
        // returns null.
        if (name == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, name);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            // The isNull check stops getLong from turning a NULL rowid into 0.
            if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                return _cursor.getLong(0);
            }
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
