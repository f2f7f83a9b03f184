/*
 * Saves speakers and reads them back by owner flag, by id or by a list of ids in the users table.
 * The insert adapter is built once in the constructor and used inside one transaction per insert;
 * each read runs a pooled query and turns rows into Note objects through readNote, which all three
 * lookups share. The single-row lookups return null when no row matches, the list lookup an empty
 * list.
 */
package com.jalranex.drotrlocal.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.jalranex.drotrlocal.db.entity.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the users table, read and written as Note objects: user_name is the speaker name,
 * lang the note's text and is_owner its final flag.
 */
public class UserDaoImpl implements UserDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<Note> insertAdapter;

    public UserDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<Note>(database) {
            @Override
            public String createQuery() {
                // nullif turns the unsaved row id 0 into NULL, so SQLite assigns the next id.
                return "INSERT OR ABORT INTO `users`(`id`,`user_name`,`lang`,`is_owner`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Note value) {
                // With OR ABORT, a nonzero row id that is already in the table makes the insert
                // throw and its transaction roll back.
                stmt.bindLong(1, value.getRowId());
                if (value.getSpeakerName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSpeakerName());
                }
                if (value.getText() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getText());
                }
                // SQLite has no boolean type, so the flag is stored as 1 or 0 and readNote turns
                // any nonzero value back into true.
                final int _tmp = value.isFinal() ? 1 : 0;
                stmt.bindLong(4, _tmp);
            }
        };
    }

    @Override
    public long insert(Note note) {
        this.database.beginTransaction();
        try {
            // Returns the new id; the Note passed in keeps the row id it had.
            long _result = insertAdapter.insertAndReturnId(note);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Note getByOwner(boolean isOwner) {
        final String _sql = "SELECT * FROM users WHERE is_owner = ? ORDER BY id DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // Uses the same 1/0 encoding as the insert, so true matches rows written with isFinal
        // true.
        final int _tmp = isOwner ? 1 : 0;
        _statement.bindLong(1, _tmp);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final Note _result;
            if (_cursor.moveToFirst()) {
                _result = readNote(_cursor);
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
    public Note getById(long id) {
        final String _sql = "SELECT * FROM users WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, id);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final Note _result;
            // moveToFirst is false when no user has this id, which yields null.
            if (_cursor.moveToFirst()) {
                _result = readNote(_cursor);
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
    public List<Note> getByIds(List<Long> ids) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // One placeholder per id: for ids [3, 7] the SQL ends in IN(?,?) and 3 and 7 are bound at
        // indexes 1 and 2; an empty list gives IN(), which matches no row.
        _stringBuilder.append("SELECT * FROM users WHERE id IN(");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
        int _argIndex = 1;
        for (Long _item : ids) {
            // A null id is bound as NULL, which no IN test matches, so it adds no row.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            // No ORDER BY, so rows come in SQLite's order, not the order of ids, and an id listed
            // twice still yields its row once.
            final List<Note> _result = new ArrayList<Note>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(readNote(_cursor));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Expects the cursor already on a row; column indexes are looked up on each call, and a
     * missing column makes getColumnIndexOrThrow throw.
     */
    private Note readNote(Cursor _cursor) {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("user_name");
        final int _cursorIndexOfLang = _cursor.getColumnIndexOrThrow("lang");
        final int _cursorIndexOfIsOwner = _cursor.getColumnIndexOrThrow("is_owner");
        final Note _item = new Note(_cursor.getString(_cursorIndexOfUserName),
                _cursor.getString(_cursorIndexOfLang), _cursor.getInt(_cursorIndexOfIsOwner) != 0);
        // The constructor takes no row id, so it is set afterwards from the id column.
        _item.setRowId(_cursor.getLong(_cursorIndexOfId));
        return _item;
    }
}
