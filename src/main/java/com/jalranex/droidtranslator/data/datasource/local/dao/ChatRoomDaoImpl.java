/*
 * Reads and writes chat rooms (CHAT_ROOMS) and their members (CHATS_AND_USERS) in the local Room
 * database, overriding TranslationDao's methods with hand-written SQL. Inserts go through two
 * EntityInsertionAdapters. Single-column updates go through SharedSQLiteStatements, which
 * executeUpdate binds and runs, and updateScore runs the same way. Single-value reads go through
 * queryString and queryInt, and the list reads loop over a cursor. findDetail builds a
 * UserWithContacts from the room row plus the getMembers result, reading both in one transaction.
 * All of them share the one RoomDatabase passed to the constructor.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithContacts;
import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember;
import com.jalranex.droidtranslator.data.datasource.local.entity2.Translation;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the CHAT_ROOMS table (rows are Translation objects) and its CHATS_AND_USERS
 * members (PeerMember rows). Every write runs in its own transaction; a null String argument is
 * bound as SQL NULL and so matches no row.
 */
public class ChatRoomDaoImpl extends TranslationDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<Translation> roomInsertAdapter;

    private final EntityInsertionAdapter<PeerMember> memberInsertAdapter;

    /**
     * Each shared statement is compiled once and reused, and acquire must always be paired with
     * release, which executeUpdate and updateScore do in finally blocks.
     */
    private final SharedSQLiteStatement deleteRoomStatement;

    private final SharedSQLiteStatement updateTitleStatement;

    private final SharedSQLiteStatement updateOwnerStatement;

    private final SharedSQLiteStatement updateDraftStatement;

    private final SharedSQLiteStatement markUserLeftStatement;

    private final SharedSQLiteStatement updateLastMessageStatement;

    private final SharedSQLiteStatement markAsReadStatement;

    /**
     * The constructor only builds the adapters and statements; Room compiles each SQL string when
     * it is first acquired.
     */
    public ChatRoomDaoImpl(final RoomDatabase database) {
        this.database = database;
        // With OR IGNORE a room that is already stored is kept and -1 is returned.
        this.roomInsertAdapter = new EntityInsertionAdapter<Translation>(database) {
            @Override
            public String createQuery() {
                // Column order matches bind indexes 1 to 9 below; unread_count is the only numeric
                // column and is bound with bindLong.
                return "INSERT OR IGNORE INTO `CHAT_ROOMS`(`peer_id`,`type`,`owner_id`,`title`,`desc`,`draft`,`account_id`,`last_msg_id`,`unread_count`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final Translation value) {
                // The helper is used instead of stmt.bindString because SQLite statements reject a
                // null String, so a null getter here becomes SQL NULL.
                bindString(stmt, 1, value.getPeerId());
                bindString(stmt, 2, value.getType());
                bindString(stmt, 3, value.getOwnerId());
                bindString(stmt, 4, value.getTitle());
                bindString(stmt, 5, value.getDesc());
                bindString(stmt, 6, value.getDraft());
                bindString(stmt, 7, value.getAccountId());
                bindString(stmt, 8, value.getLastMsgId());
                stmt.bindLong(9, value.getUnreadCount());
            }
        };
        // The (peer_id, user_id) pair is unique, so adding a member again replaces its role.
        this.memberInsertAdapter = new EntityInsertionAdapter<PeerMember>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a PeerMember that was never stored (id 0)
                // lets an INTEGER PRIMARY KEY _id take the next rowid.
                return "INSERT OR REPLACE INTO `CHATS_AND_USERS`(`_id`,`peer_id`,`user_id`,`role`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final PeerMember value) {
                // The id is bound as a long, and 0 is the value nullif above treats as "no id
                // yet".
                stmt.bindLong(1, value.getId());
                bindString(stmt, 2, value.getPeerId());
                bindString(stmt, 3, value.getUserId());
                bindString(stmt, 4, value.getRole());
            }
        };
        // The room's members go with it (ON DELETE CASCADE).
        this.deleteRoomStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chat_rooms WHERE peer_id = ?";
            }
        };
        this.updateTitleStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET title = ? WHERE peer_id = ?";
            }
        };
        this.updateOwnerStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET owner_id = ? WHERE peer_id = ?";
            }
        };
        this.updateDraftStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET draft = ? WHERE peer_id = ?";
            }
        };
        // A user who left keeps the row with role 'none'; the mappers skip such members.
        this.markUserLeftStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chats_and_users SET role = 'none' WHERE peer_id = ? AND user_id = ?";
            }
        };
        this.updateLastMessageStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholder order is last_msg_id, unread_count, peer_id, and updateScore binds
                // in exactly that order.
                return "UPDATE chat_rooms SET last_msg_id = ?, unread_count = ? WHERE peer_id = ?";
            }
        };
        this.markAsReadStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // After this update countAll no longer counts the room, and countByPeer returns 0
                // for it.
                return "UPDATE chat_rooms SET unread_count = 0 WHERE peer_id = ?";
            }
        };
    }

    private static void bindString(final SupportSQLiteProgram stmt, final int index, final String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /** Runs a shared statement with the given String arguments in one transaction. */
    private int executeUpdate(final SharedSQLiteStatement statement, final String... args) {
        // The statement is acquired before the transaction begins and released after it ends, both
        // in finally, so it goes back to the pool even when the update throws.
        final SupportSQLiteStatement _stmt = statement.acquire();
        this.database.beginTransaction();
        try {
            // Arguments fill placeholders 1..n in the order given, so callers pass the SET values
            // before peerId; for example, deleteByPair passes (title, peerId) for "SET title = ?
            // WHERE peer_id = ?".
            for (int i = 0; i < args.length; i++) {
                bindString(_stmt, i + 1, args[i]);
            }
            // This is the number of rows changed: 0 when no room has that peer id.
            final int _result = _stmt.executeUpdateDelete();
            // If binding or executing throws, this line is skipped and endTransaction rolls the
            // change back.
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            statement.release(_stmt);
        }
    }

    /** First column of the first row as a String, or null when no row matches. */
    private String queryString(final String sql, final String arg) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 1);
        bindString(_statement, 1, arg);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // getString also returns null for a NULL column, so a null result does not prove the
            // row is missing; getLast returns null both for an unknown room and for a stored room
            // with no draft.
            return _cursor.moveToFirst() ? _cursor.getString(0) : null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /** First column of the first row as an int, or 0 when no row matches. */
    private int queryInt(final String sql, final String... args) {
        // The placeholder count comes from the number of arguments, so countAll passes none and
        // its SQL must have no "?".
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            bindString(_statement, i + 1, args[i]);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            // getInt reads a NULL column as 0, and count(...) queries always yield one row, so
            // only non-count queries reach the 0 fallback for a missing row.
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insertTranslation(final Translation translation) {
        this.database.beginTransaction();
        try {
            // This is the new rowid, or -1 when OR IGNORE skipped an existing room.
            final long _result = roomInsertAdapter.insertAndReturnId(translation);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long insertMember(final PeerMember member) {
        this.database.beginTransaction();
        try {
            // This is the rowid of the written member row; with OR REPLACE it is returned even
            // when an existing pair was replaced.
            final long _result = memberInsertAdapter.insertAndReturnId(member);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    /** The peer ids of the stored group rooms (RoomManager.syncRooms checks them against the server's rooms). */
    @Override
    public List<String> getAllKeys() {
        // One-to-one rooms are left out, and with no ORDER BY the order is whatever SQLite
        // returns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT peer_id FROM chat_rooms WHERE type = 'CONFERENCE'", 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            // The list is sized from the cursor's row count, so there is no regrowth while it is
            // filled.
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(_cursor.getString(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /** Deletes the room and, by cascade, its members. */
    @Override
    public void deleteByPeer(final String peerId) {
        executeUpdate(deleteRoomStatement, peerId);
    }

    /** Renames the room. */
    @Override
    public void deleteByPair(final String peerId, final String title) {
        executeUpdate(updateTitleStatement, title, peerId);
    }

    /** The number of rooms with unread messages. */
    @Override
    public int countAll() {
        // For example, stored rooms with unread counts 0, 2 and 5 give 2.
        return queryInt("SELECT count(peer_id) FROM chat_rooms WHERE unread_count > 0");
    }

    /** The unread count of the room, 0 when it is not stored. */
    @Override
    public int countByPeer(final String peerId) {
        // The result cannot tell a missing room from one with nothing unread, since both give 0;
        // exists tells them apart.
        return queryInt("SELECT unread_count FROM chat_rooms WHERE peer_id = ?", peerId);
    }

    /** Makes ownerId the room's owner. */
    @Override
    public int countByPair(final String peerId, final String ownerId) {
        return executeUpdate(updateOwnerStatement, ownerId, peerId);
    }

    /**
     * The room with all its members (every role, 'none' included), or null when no room is
     * stored for peerId. Room and members are read in one transaction.
     */
    @Override
    public UserWithContacts findDetail(final String peerId) {
        // SELECT * leaves the column order to the table, so the fields below are looked up by
        // column name.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_rooms WHERE peer_id = ?", 1);
        bindString(_statement, 1, peerId);
        // The transaction keeps the room row and its member rows consistent with each other if
        // another thread writes in between.
        this.database.beginTransaction();
        try {
            final Cursor _cursor = this.database.query(_statement);
            try {
                UserWithContacts _result = null;
                if (_cursor.moveToFirst()) {
                    final Translation _room = new Translation();
                    // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the
                    // column, rather than reading a wrong index.
                    _room.setPeerId(_cursor.getString(_cursor.getColumnIndexOrThrow("peer_id")));
                    _room.setType(_cursor.getString(_cursor.getColumnIndexOrThrow("type")));
                    _room.setOwnerId(_cursor.getString(_cursor.getColumnIndexOrThrow("owner_id")));
                    _room.setTitle(_cursor.getString(_cursor.getColumnIndexOrThrow("title")));
                    _room.setDesc(_cursor.getString(_cursor.getColumnIndexOrThrow("desc")));
                    _room.setDraft(_cursor.getString(_cursor.getColumnIndexOrThrow("draft")));
                    _room.setAccountId(_cursor.getString(_cursor.getColumnIndexOrThrow("account_id")));
                    _room.setLastMsgId(_cursor.getString(_cursor.getColumnIndexOrThrow("last_msg_id")));
                    _room.setUnreadCount(_cursor.getInt(_cursor.getColumnIndexOrThrow("unread_count")));
                    _result = new UserWithContacts();
                    _result.setUser(_room);
                    // Members are fetched by the stored peer id on the same thread, so the query
                    // runs inside the transaction opened above.
                    _result.setContacts(getMembers(_room.getPeerId()));
                }
                // This is also reached when no row matched, so an empty lookup commits and returns
                // null.
                this.database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            this.database.endTransaction();
        }
    }

    private List<PeerMember> getMembers(final String peerId) {
        // The columns are listed explicitly, so the fixed indexes 0 to 3 below line up with _id,
        // peer_id, user_id and role.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id`,`peer_id`,`user_id`,`role` FROM `CHATS_AND_USERS` WHERE `peer_id` = ?", 1);
        bindString(_statement, 1, peerId);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final List<PeerMember> _result = new ArrayList<PeerMember>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PeerMember _item = new PeerMember();
                // _id is read as an int.
                _item.setId(_cursor.getInt(0));
                _item.setPeerId(_cursor.getString(1));
                _item.setUserId(_cursor.getString(2));
                _item.setRole(_cursor.getString(3));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /** Stores the room's draft message. */
    @Override
    public int updateByPair(final String peerId, final String draft) {
        // The draft is bound first and peerId second; a null draft stores NULL, which getLast then
        // returns as null.
        return executeUpdate(updateDraftStatement, draft, peerId);
    }

    /** The peer id itself when the room is stored, else null. */
    @Override
    public String getValue(final String peerId) {
        // The result is non-null exactly when a row matches, because the matched peer_id equals
        // the argument.
        return queryString("SELECT peer_id FROM chat_rooms WHERE peer_id = ?", peerId);
    }

    /** The room type (ONE_TO_ONE or CONFERENCE), or null when the room is not stored. */
    @Override
    public String getFirst(final String peerId) {
        return queryString("SELECT type FROM chat_rooms WHERE peer_id = ?", peerId);
    }

    /** The room's draft message, or null when the room is not stored. */
    @Override
    public String getLast(final String peerId) {
        return queryString("SELECT draft FROM chat_rooms WHERE peer_id = ?", peerId);
    }

    @Override
    public boolean exists(final String peerId) {
        // count always returns one row, so this is true exactly when at least one room has the
        // peer id.
        return queryInt("SELECT count(peer_id) FROM chat_rooms WHERE peer_id = ?", peerId) > 0;
    }

    /** Marks userId as having left the room peerId (role 'none'). */
    @Override
    public void putValue(final String peerId, final String userId) {
        // peerId and userId are passed in the same order as the placeholders "peer_id = ? AND
        // user_id = ?".
        executeUpdate(markUserLeftStatement, peerId, userId);
    }

    /** Sets the room's last message id and unread count. */
    @Override
    public int updateScore(final String peerId, final String lastMsgId, final int unreadCount) {
        // This is written out instead of using executeUpdate because unreadCount is bound as a
        // number. For example, ("p1", "m9", 3) stores last message m9 with 3 unread, until
        // markAsRead sets the count to 0.
        final SupportSQLiteStatement _stmt = updateLastMessageStatement.acquire();
        this.database.beginTransaction();
        try {
            bindString(_stmt, 1, lastMsgId);
            _stmt.bindLong(2, unreadCount);
            bindString(_stmt, 3, peerId);
            final int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            updateLastMessageStatement.release(_stmt);
        }
    }

    @Override
    public int markAsRead(final String peerId) {
        // Returns the rows changed: 0 when no room has that peer id.
        return executeUpdate(markAsReadStatement, peerId);
    }
}
