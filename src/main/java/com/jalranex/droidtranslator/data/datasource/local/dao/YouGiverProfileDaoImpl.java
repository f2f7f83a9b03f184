/*
 * Stores and reads Attachment objects in the YOUGIVER_PROFILE table through Room's low-level
 * classes, as the concrete AttachmentDao. The constructor prepares, against the given database, an
 * insertion adapter that binds six Attachment fields in column order and a shared DELETE statement
 * keyed by account_id. insertAttachment runs the adapter inside a transaction and returns the new
 * row id. findAttachment queries by account_id and copies the first row, if there is one, into a
 * new Attachment.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.jalranex.droidtranslator.data.datasource.local.entity2.Attachment;

public class YouGiverProfileDaoImpl extends AttachmentDao {

    private final RoomDatabase database;

    private final EntityInsertionAdapter insertAdapter;

    private final SharedSQLiteStatement deleteAdapter;

    public YouGiverProfileDaoImpl(RoomDatabase database) {
        this.database = database;
        // Binding indexes 1 to 6 must match the column order in createQuery; a null field is bound
        // as SQL NULL instead of being passed to bindString.
        this.insertAdapter = new EntityInsertionAdapter<Attachment>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means an insert that violates a primary-key or unique constraint
                // deletes the conflicting row and writes this one, rather than failing.
                return "INSERT OR REPLACE INTO `YOUGIVER_PROFILE`(`account_id`,`name`,`country`,`city`,`address`,`phone`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Attachment value) {
                // Example: an Attachment with only accountId and phone set binds strings at 1 and
                // 6 and NULL at 2 to 5.
                if (value.getAccountId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getAccountId());
                }
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getCountry() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCountry());
                }
                if (value.getCity() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCity());
                }
                if (value.getAddress() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAddress());
                }
                if (value.getPhone() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getPhone());
                }
            }
        };
        // SharedSQLiteStatement compiles this once and gives the same statement to each acquire,
        // which must be returned with release.
        this.deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM YOUGIVER_PROFILE WHERE account_id = ?";
            }
        };
    }

    @Override
    public long insertAttachment(final Attachment attachment) {
        // setTransactionSuccessful is reached only if the insert returns; endTransaction in
        // finally then commits, and otherwise rolls back.
        this.database.beginTransaction();
        try {
            // insertAndReturnId gives the inserted row's rowid, or -1 when SQLite reports that the
            // insert failed.
            long result = insertAdapter.insertAndReturnId(attachment);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Attachment findAttachment(String accountId) {
        final String _sql = "SELECT * FROM YOUGIVER_PROFILE WHERE account_id = ?";
        // The pooled query holder is sized for one argument and goes back to the pool through
        // release in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id binds NULL, and account_id = NULL is never true in SQL, so the method then
        // returns null.
        if (accountId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, accountId);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Indexes are looked up by column name once; a missing column throws
            // IllegalArgumentException.
            final int _cursoraccountId = _cursor.getColumnIndexOrThrow("account_id");
            final int _cursorname = _cursor.getColumnIndexOrThrow("name");
            final int _cursorcountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorcity = _cursor.getColumnIndexOrThrow("city");
            final int _cursoraddress = _cursor.getColumnIndexOrThrow("address");
            final int _cursorphone = _cursor.getColumnIndexOrThrow("phone");
            final Attachment _result;
            // Only the first row is copied; an empty cursor yields null.
            if (_cursor.moveToFirst()) {
                _result = new Attachment();
                final String _tmpAccountId;
                _tmpAccountId = _cursor.getString(_cursoraccountId);
                _result.setAccountId(_tmpAccountId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorname);
                _result.setName(_tmpName);
                final String _tmpCountry;
                _tmpCountry = _cursor.getString(_cursorcountry);
                _result.setCountry(_tmpCountry);
                final String _tmpCity;
                _tmpCity = _cursor.getString(_cursorcity);
                _result.setCity(_tmpCity);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursoraddress);
                _result.setAddress(_tmpAddress);
                final String _tmpPhone;
                _tmpPhone = _cursor.getString(_cursorphone);
                _result.setPhone(_tmpPhone);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Both run even if mapping throws, so neither the cursor nor the pooled statement
            // leaks.
            _cursor.close();
            _statement.release();
        }
    }

}
