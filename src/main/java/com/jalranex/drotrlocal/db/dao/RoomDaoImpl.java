/*
 * Saves, lists and deletes conversation rows in the rooms table using Room's prepared statements.
 * The constructor builds the insert adapter and the shared delete statement once; insert and
 * deleteById reuse them inside a transaction of their own, while getAll runs a fresh pooled query
 * on each call.
 */
package com.jalranex.drotrlocal.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.jalranex.drotrlocal.db.entity.ConversationEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the rooms table (ConversationEntity rows).
 */
public class RoomDaoImpl implements RoomDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<ConversationEntity> insertAdapter;

    private final SharedSQLiteStatement deleteByIdStatement;

    public RoomDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<ConversationEntity>(database) {
            @Override
            public String createQuery() {
                // A ConversationEntity not yet stored has id 0, which nullif turns into NULL so
                // SQLite assigns the id; the timestamp goes to creation_date.
                return "INSERT OR ABORT INTO `rooms`(`id`,`creation_date`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ConversationEntity value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getTimestamp());
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM rooms WHERE id = ?";
            }
        };
    }

    @Override
    public long insert(ConversationEntity room) {
        this.database.beginTransaction();
        try {
            // The new id is only returned: the entity's own id stays 0, so the caller has to keep
            // the return value to refer to the row.
            long _result = insertAdapter.insertAndReturnId(room);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<ConversationEntity> getAll() {
        // There is no ORDER BY, so rooms come in whatever order SQLite returns them; an empty
        // table gives an empty list.
        final String _sql = "SELECT * FROM rooms";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCreationDate = _cursor.getColumnIndexOrThrow("creation_date");
            final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // creation_date is the only constructor argument; id is set afterwards, which is
                // how a row read back gets a nonzero id.
                final ConversationEntity _item = new ConversationEntity(_cursor.getLong(_cursorIndexOfCreationDate));
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // release returns the query to Room's pool, so it comes after the cursor is closed,
            // whether or not reading threw.
            _statement.release();
        }
    }

    @Override
    public void deleteById(long id) {
        // An id with no row deletes nothing and the transaction still commits.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.bindLong(1, id);
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            deleteByIdStatement.release(_stmt);
        }
    }
}
