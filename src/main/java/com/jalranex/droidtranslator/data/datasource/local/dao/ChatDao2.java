/*
 * Reads and updates chat data in a Room database for chat rooms, messages, users and their
 * phone/email and membership rows. Three reusable UPDATE statements keep a chat_rooms row's unread
 * count and last message id in step with the messages table. The read methods turn cursor rows
 * into list items. getConversations, getChatPreviews and getPreviewsByPeer work in two passes: the
 * main loop builds one result object per row and puts an empty list per key into an ArrayMap, then
 * fillPhonesEmails or fillChatsAndUsers runs an IN query and appends child rows to those shared
 * lists, so results are complete only after that second pass. Each method releases its pooled
 * statement or query in a finally block.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.jalranex.droidtranslator.data.datasource.local.entity2.Conversation;
import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2;
import com.jalranex.droidtranslator.data.datasource.local.entity2.Participant2;
import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember;
import com.jalranex.droidtranslator.data.datasource.local.entity2.Translation;
import com.jalranex.droidtranslator.data.datasource.local.entity.UserChatItem;
import com.jalranex.droidtranslator.data.datasource.local.entity.UserDetails;
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithPhones;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Overrides the ChatDao operations with explicit SQL and manual cursor mapping. Its only state is
 * the database handle and three shared UPDATE statements that the constructor builds once and
 * every later call reuses.
 */
public class ChatDao2 extends ChatDao {
    /**
     * Used for every query and transaction here, and passed to each SharedSQLiteStatement so the
     * shared statements are compiled against the same database.
     */
    private final RoomDatabase database;

    /**
     * Writes caller-supplied unread_count and last_msg_id values onto one chat_rooms row; only
     * updateChat uses it.
     */
    private final SharedSQLiteStatement updateRoomStateStatement;

    /**
     * Recomputes last_msg_id from the messages table; only countChat uses it, binding the same
     * peer id to both placeholders.
     */
    private final SharedSQLiteStatement updateLastMessageStatement;

    /**
     * Recomputes unread_count from the messages table; only deleteChat uses it, binding the same
     * peer id to both placeholders.
     */
    private final SharedSQLiteStatement updateUnreadCountStatement;

    /**
     * Each SharedSQLiteStatement returns fixed SQL from createQuery. acquire hands out a compiled
     * statement that is reused while it is free, and every caller must hand it back with release
     * in a finally block.
     */
    public ChatDao2(final RoomDatabase database) {
        this.database = database;
        this.updateRoomStateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholders bind in this order: 1 unread count, 2 last message id, 3 peer id.
                // Binding in a different order would put the count into last_msg_id.
                return "UPDATE chat_rooms SET unread_count = ?, last_msg_id = ? WHERE peer_id = ?";
            }
        };
        this.updateLastMessageStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The subquery picks the peer's newest message by rowid (highest first, LIMIT 1).
                // Example: messages with rowids 5, 9 and 12 set last_msg_id to the packet_id of
                // rowid 12. With no messages, ifnull stores '' instead of NULL. The `last_msg_id
                // <> ''` filters in the read queries then hide that room unless it is a
                // CONFERENCE.
                return "UPDATE chat_rooms SET last_msg_id = ifnull((SELECT m.packet_id FROM messages m WHERE m.peer_id = ? ORDER BY m.rowid desc LIMIT 1),'') WHERE peer_id = ?";
            }
        };
        this.updateUnreadCountStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Counts the peer's incoming messages (out = 0) whose displayed is not 1.
                // count(m.packet_id) skips NULL packet ids, and a NULL displayed makes `!= 1`
                // NULL, so that row is not counted either. Example: incoming messages with
                // displayed 0, 1, 0 plus an outgoing one with displayed 0 give unread_count 2.
                return "UPDATE chat_rooms SET unread_count = (SELECT count(m.packet_id) FROM messages AS m WHERE m.peer_id = ? AND (m.displayed != 1) AND m.out = 0) WHERE peer_id = ?";
            }
        };
    }

    /**
     * Runs the superclass deletion inside a transaction. If super.deletePeer throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back whatever it had already
     * written.
     */
    @Override
    public void deletePeer(final String peerId) {
        database.beginTransaction();
        try {
            super.deletePeer(peerId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores the given unread count and last message id on the peer's chat_rooms row and returns
     * executeUpdateDelete's count of changed rows, which is 0 when no row has that peer_id. A null
     * peerId binds NULL, and `peer_id = NULL` is never true in SQL, so it also returns 0.
     */
    @Override
    public int updateChat(final String peerId, final String lastMsgId,
                          final int unreadCount) {
        final RoomDatabase _db = this.database;
        // The statement is acquired before the try, so the finally block releases it whether the
        // update succeeds or throws.
        final SupportSQLiteStatement _stmt = this.updateRoomStateStatement.acquire();
        _db.beginTransaction();
        try {
            int _argIndex = 1;
            // Index 1 is unread_count. The bind order must match the placeholder order in the
            // UPDATE text, and a null lastMsgId below is stored as SQL NULL.
            _stmt.bindLong(_argIndex, unreadCount);
            _argIndex = 2;
            if (lastMsgId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, lastMsgId);
            }
            _argIndex = 3;
            if (peerId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, peerId);
            }
            // executeUpdateDelete returns the number of rows the UPDATE changed, and that number
            // is this method's result.
            final int _result = _stmt.executeUpdateDelete();
            _db.setTransactionSuccessful();
            return _result;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran first; after an
            // exception it rolls back. The shared statement is then released for the next caller.
            _db.endTransaction();
            this.updateRoomStateStatement.release(_stmt);
        }
    }

    /**
     * Recomputes the peer's last_msg_id from its newest message and returns how many chat_rooms
     * rows were updated, not a count of messages or chats.
     */
    @Override
    public int countChat(final String peerId) {
        final RoomDatabase _db = this.database;
        final SupportSQLiteStatement _stmt = this.updateLastMessageStatement.acquire();
        _db.beginTransaction();
        try {
            // Placeholder 1 selects the peer's messages in the subquery; placeholder 2 selects the
            // chat_rooms row to update. Both get the same peerId, and a null peerId binds NULL to
            // both, so nothing is updated.
            int _argIndex = 1;
            if (peerId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, peerId);
            }
            _argIndex = 2;
            if (peerId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, peerId);
            }
            final int _result = _stmt.executeUpdateDelete();
            _db.setTransactionSuccessful();
            return _result;
        } finally {
            _db.endTransaction();
            this.updateLastMessageStatement.release(_stmt);
        }
    }

    /**
     * Recomputes the peer's unread_count from its incoming, not-yet-displayed messages and returns
     * the number of chat_rooms rows updated. Only an UPDATE statement runs here.
     */
    @Override
    public int deleteChat(final String peerId) {
        final RoomDatabase _db = this.database;
        final SupportSQLiteStatement _stmt = this.updateUnreadCountStatement.acquire();
        _db.beginTransaction();
        try {
            // The first placeholder filters the counted messages and the second selects the
            // chat_rooms row, so both need the same peer id.
            int _argIndex = 1;
            if (peerId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, peerId);
            }
            _argIndex = 2;
            if (peerId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, peerId);
            }
            final int _result = _stmt.executeUpdateDelete();
            _db.setTransactionSuccessful();
            return _result;
        } finally {
            _db.endTransaction();
            this.updateUnreadCountStatement.release(_stmt);
        }
    }

    /**
     * Returns each user linked to the peer through chats_and_users with a role other than 'none'.
     * Each user is wrapped in a UserWithPhones whose phone/email list fillPhonesEmails fills after
     * the loop. Rows keep the cursor's order. A null peerId matches nothing and gives an empty
     * list.
     */
    @Override
    public List<UserWithPhones> getConversations(final String peerId) {
        // A pooled query with one bind argument; it is returned to the pool by release in the
        // finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE user_id IN (SELECT user_id FROM chats_and_users WHERE peer_id = ? AND role <> 'none') ", 1);
        int _argIndex = 1;
        if (peerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, peerId);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Maps user_id to one list shared by every result item for that user. That list is
            // later handed to fillPhonesEmails, which appends the matching PHONES_EMAILS rows into
            // it.
            final ArrayMap<String, ArrayList<Participant2>> _itemCollectionMap = new ArrayMap<String, ArrayList<Participant2>>();
            // Indexes are looked up once before the loop. getColumnIndexOrThrow throws
            // IllegalArgumentException if the selected users table has no such column.
            final int _cursorIndexOfUserId_1 = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfFullName = _cursor.getColumnIndexOrThrow("full_name");
            final int _cursorIndexOfPrimaryLanguage = _cursor.getColumnIndexOrThrow("primary_language");
            final int _cursorIndexOfBirthday = _cursor.getColumnIndexOrThrow("birthday");
            final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
            final int _cursorIndexOfAvatarLastUpdateTime = _cursor.getColumnIndexOrThrow("avatar_last_update_time");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfAbout = _cursor.getColumnIndexOrThrow("about");
            final int _cursorIndexOfOs = _cursor.getColumnIndexOrThrow("os");
            final int _cursorIndexOfTranslationEnabled = _cursor.getColumnIndexOrThrow("translation_enabled");
            final int _cursorIndexOfCallTranslationEnabled = _cursor.getColumnIndexOrThrow("call_translation_enabled");
            final int _cursorIndexOfNotificationsEnabled = _cursor.getColumnIndexOrThrow("notifications_enabled");
            final int _cursorIndexOfFilesEnabled = _cursor.getColumnIndexOrThrow("files_enabled");
            final int _cursorIndexOfCallsEnabled = _cursor.getColumnIndexOrThrow("calls_enabled");
            final int _cursorIndexOfIsService = _cursor.getColumnIndexOrThrow("is_service");
            final int _cursorIndexOfIsOwner = _cursor.getColumnIndexOrThrow("is_owner");
            List<UserWithPhones> _result = null;
            // Sized to the cursor's row count, so an empty cursor gives an empty list rather than
            // null.
            _result = new ArrayList<UserWithPhones>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                Conversation _cursorConversation = null;
                // The Conversation stays null only when every listed column is NULL. A row with
                // even one non-null column builds the object, and its other fields are read as
                // they are.
                final boolean _cursorIsNull = _cursor.isNull(_cursorIndexOfUserId_1) && _cursor.isNull(_cursorIndexOfFullName) && _cursor.isNull(_cursorIndexOfPrimaryLanguage) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfAvatarLastUpdateTime) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfAbout) && _cursor.isNull(_cursorIndexOfOs) && _cursor.isNull(_cursorIndexOfTranslationEnabled) && _cursor.isNull(_cursorIndexOfCallTranslationEnabled) && _cursor.isNull(_cursorIndexOfNotificationsEnabled) && _cursor.isNull(_cursorIndexOfFilesEnabled) && _cursor.isNull(_cursorIndexOfCallsEnabled) && _cursor.isNull(_cursorIndexOfIsService) && _cursor.isNull(_cursorIndexOfIsOwner);
                if (!_cursorIsNull) {
                    _cursorConversation = new Conversation();
                    final String _cursorTmpUserId;
                    _cursorTmpUserId = _cursor.getString(_cursorIndexOfUserId_1);
                    _cursorConversation.setUserId(_cursorTmpUserId);
                    final String _cursorTmpFullName;
                    _cursorTmpFullName = _cursor.getString(_cursorIndexOfFullName);
                    _cursorConversation.setFullName(_cursorTmpFullName);
                    final String _cursorTmpPrimaryLanguage;
                    _cursorTmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                    _cursorConversation.setPrimaryLanguage(_cursorTmpPrimaryLanguage);
                    // birthday is read into a nullable Long, so a NULL column stays null. The
                    // getLong and getInt reads below give primitives, which cannot hold null.
                    final Long _tmpBirthday;
                    if (_cursor.isNull(_cursorIndexOfBirthday)) {
                        _tmpBirthday = null;
                    } else {
                        _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
                    }
                    _cursorConversation.setBirthday(_tmpBirthday);
                    final byte[] _cursorTmpContent;
                    _cursorTmpContent = _cursor.getBlob(_cursorIndexOfContent);
                    _cursorConversation.setContent(_cursorTmpContent);
                    final long _cursorTmpAvatarLastUpdateTime;
                    _cursorTmpAvatarLastUpdateTime = _cursor.getLong(_cursorIndexOfAvatarLastUpdateTime);
                    _cursorConversation.setAvatarLastUpdateTime(_cursorTmpAvatarLastUpdateTime);
                    final String _cursorTmpGender;
                    _cursorTmpGender = _cursor.getString(_cursorIndexOfGender);
                    _cursorConversation.setGender(_cursorTmpGender);
                    final String _cursorTmpStatus;
                    _cursorTmpStatus = _cursor.getString(_cursorIndexOfStatus);
                    _cursorConversation.setStatus(_cursorTmpStatus);
                    final String _cursorTmpAccountId;
                    _cursorTmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                    _cursorConversation.setAccountId(_cursorTmpAccountId);
                    final int _cursorTmpState;
                    _cursorTmpState = _cursor.getInt(_cursorIndexOfState);
                    _cursorConversation.setState(_cursorTmpState);
                    final String _cursorTmpCountry;
                    _cursorTmpCountry = _cursor.getString(_cursorIndexOfCountry);
                    _cursorConversation.setCountry(_cursorTmpCountry);
                    final String _cursorTmpAbout;
                    _cursorTmpAbout = _cursor.getString(_cursorIndexOfAbout);
                    _cursorConversation.setAbout(_cursorTmpAbout);
                    final String _cursorTmpOs;
                    _cursorTmpOs = _cursor.getString(_cursorIndexOfOs);
                    _cursorConversation.setOs(_cursorTmpOs);
                    final boolean _cursorTmpTranslationEnabled;
                    // Booleans are stored as integers and read as true for any nonzero value, so
                    // 1, 2 and -1 all become true and only 0 is false.
                    final int _tmp;
                    _tmp = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                    _cursorTmpTranslationEnabled = _tmp != 0;
                    _cursorConversation.setTranslationEnabled(_cursorTmpTranslationEnabled);
                    final boolean _cursorTmpCallTranslationEnabled;
                    final int _tmp_1;
                    _tmp_1 = _cursor.getInt(_cursorIndexOfCallTranslationEnabled);
                    _cursorTmpCallTranslationEnabled = _tmp_1 != 0;
                    _cursorConversation.setCallTranslationEnabled(_cursorTmpCallTranslationEnabled);
                    final boolean _cursorTmpNotificationsEnabled;
                    final int _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfNotificationsEnabled);
                    _cursorTmpNotificationsEnabled = _tmp_2 != 0;
                    _cursorConversation.setNotificationsEnabled(_cursorTmpNotificationsEnabled);
                    final boolean _cursorTmpFilesEnabled;
                    final int _tmp_3;
                    _tmp_3 = _cursor.getInt(_cursorIndexOfFilesEnabled);
                    _cursorTmpFilesEnabled = _tmp_3 != 0;
                    _cursorConversation.setFilesEnabled(_cursorTmpFilesEnabled);
                    final boolean _cursorTmpCallsEnabled;
                    final int _tmp_4;
                    _tmp_4 = _cursor.getInt(_cursorIndexOfCallsEnabled);
                    _cursorTmpCallsEnabled = _tmp_4 != 0;
                    _cursorConversation.setCallsEnabled(_cursorTmpCallsEnabled);
                    final boolean _cursorTmpIsService;
                    final int _tmp_5;
                    _tmp_5 = _cursor.getInt(_cursorIndexOfIsService);
                    _cursorTmpIsService = _tmp_5 != 0;
                    _cursorConversation.setService(_cursorTmpIsService);
                    final boolean _cursorTmpIsOwner;
                    final int _tmp_6;
                    _tmp_6 = _cursor.getInt(_cursorIndexOfIsOwner);
                    _cursorTmpIsOwner = _tmp_6 != 0;
                    _cursorConversation.setOwner(_cursorTmpIsOwner);
                }
                final UserWithPhones _item;
                _item = new UserWithPhones();
                // setPhonesEmails runs only for rows whose user_id is non-null. Those rows get the
                // list shared through the map; rows with a NULL user_id get no list from this
                // method.
                if (!_cursor.isNull(_cursorIndexOfUserId_1)) {
                    final String _tmpKey_1;
                    _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId_1);
                    ArrayList<Participant2> _tmpPhonesEmailsCollection_1 = _itemCollectionMap.get(_tmpKey_1);
                    if (_tmpPhonesEmailsCollection_1 == null) {
                        _tmpPhonesEmailsCollection_1 = new ArrayList<Participant2>();
                        _itemCollectionMap.put(_tmpKey_1, _tmpPhonesEmailsCollection_1);
                    }
                    _item.setPhonesEmails(_tmpPhonesEmailsCollection_1);
                }
                // The entity is null here if the all-NULL check above matched; the wrapper is
                // added to the result either way.
                _item.setUserEntity(_cursorConversation);
                _result.add(_item);
            }
            // Must run after the loop. It fills the lists already attached to the result items, so
            // the items are complete only once it returns. It runs outside any transaction opened
            // by this method.
            fillPhonesEmails(_itemCollectionMap);
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released, on both normal return and
            // exception.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Lists chat rooms, newest last message first. user_id carries the room's peer_id. full_name
     * is the joined user's name for ONE_TO_ONE rooms and the room title for any other type.
     */
    @Override
    public List<UserChatItem> getAllChats() {
        // The users join depends on room type: ONE_TO_ONE matches the last message's peer_id,
        // CONFERENCE matches its sender_id, so status and is_service for a conference describe
        // whoever sent its last message. Rooms with an empty last_msg_id are kept only if they are
        // CONFERENCE. Both joins are LEFT joins, so such a room still appears with NULL user
        // columns, and its NULL m.rowid sorts after all real rowids under DESC in SQLite.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT room.peer_id as user_id, c.status, c.is_service, CASE room.type WHEN 'ONE_TO_ONE' THEN c.full_name ELSE room.title END as full_name FROM chat_rooms AS room LEFT JOIN messages AS m ON m.packet_id = room.last_msg_id LEFT JOIN users AS c ON ((room.type = 'ONE_TO_ONE' AND c.user_id = m.peer_id) OR (room.type = 'CONFERENCE' AND c.user_id = m.sender_id)) WHERE room.last_msg_id <> '' OR room.type = 'CONFERENCE' ORDER BY m.rowid desc", 0);
        final Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfIsService = _cursor.getColumnIndexOrThrow("is_service");
            final int _cursorIndexOfFullName = _cursor.getColumnIndexOrThrow("full_name");
            final List<UserChatItem> _result = new ArrayList<UserChatItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final UserChatItem _item;
                final String _tmpUserId;
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                final String _tmpStatus;
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                // is_service is NULL whenever the users join found no row. It passes through
                // Integer into a nullable Boolean: NULL gives null, 0 gives false, and any other
                // value gives true.
                final Integer _tmpIsService;
                if (_cursor.isNull(_cursorIndexOfIsService)) {
                    _tmpIsService = null;
                } else {
                    _tmpIsService = _cursor.getInt(_cursorIndexOfIsService);
                }
                final Boolean _tmpIsService_1;
                if (_tmpIsService == null) {
                    _tmpIsService_1 = null;
                } else {
                    _tmpIsService_1 = _tmpIsService != 0;
                }
                final String _tmpFullName;
                _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                // The UserChatItem constructor takes id, name, status and then the service flag,
                // which is not the column order of the SELECT.
                _item = new UserChatItem(_tmpUserId,_tmpFullName,_tmpStatus,_tmpIsService_1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Finds users other than ownerId whose state is 1 and whose full_name contains contactName,
     * sorted by name ascending.
     */
    @Override
    public List<UserChatItem> findChats(final String ownerId,
                                        final String contactName) {
        // `'%' || ? || '%'` makes a substring match. SQLite's LIKE ignores ASCII case by default,
        // and a % or _ inside contactName acts as a wildcard. A null contactName makes the pattern
        // NULL and a null ownerId makes `user_id <> NULL` NULL; either way no row matches.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT user_id, full_name, status, is_service FROM users WHERE user_id <> ? AND state = 1 AND full_name LIKE '%' || ? || '%' ORDER BY full_name asc", 2);
        int _argIndex = 1;
        if (ownerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ownerId);
        }
        _argIndex = 2;
        if (contactName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, contactName);
        }
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Only four columns are selected, so only these four indexes are needed.
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfFullName = _cursor.getColumnIndexOrThrow("full_name");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfIsService = _cursor.getColumnIndexOrThrow("is_service");
            final List<UserChatItem> _result = new ArrayList<UserChatItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final UserChatItem _item;
                final String _tmpUserId;
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                final String _tmpFullName;
                _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                final String _tmpStatus;
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                // Same nullable mapping as in getAllChats: NULL gives null, 0 gives false, and any
                // other value gives true.
                final Integer _tmpIsService;
                if (_cursor.isNull(_cursorIndexOfIsService)) {
                    _tmpIsService = null;
                } else {
                    _tmpIsService = _cursor.getInt(_cursorIndexOfIsService);
                }
                final Boolean _tmpIsService_1;
                if (_tmpIsService == null) {
                    _tmpIsService_1 = null;
                } else {
                    _tmpIsService_1 = _tmpIsService != 0;
                }
                _item = new UserChatItem(_tmpUserId,_tmpFullName,_tmpStatus,_tmpIsService_1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Builds one UserDetails per visible chat room. Each item combines the room's last message as
     * Message2, the room columns as Translation, profile fields of the user whose id equals the
     * room's peer id, and the room's member list.
     */
    @Override
    public List<UserDetails> getChatPreviews() {
        // Starts from chat_rooms, joins the last message by packet_id and the user whose user_id
        // equals the room's peer_id. chat_title is that user's full_name for ONE_TO_ONE rooms and
        // room.title otherwise. Rows with a NULL chat_title are dropped, so a one-to-one room with
        // no matching users row never appears. Rooms with an empty last_msg_id appear only when
        // their type is CONFERENCE.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT m.*, room.peer_id as chat_peer_id, room.account_id as chat_account_id, room.owner_id as chat_owner_id, room.type as chat_type, room.unread_count as chat_unread_count, room.draft as chat_draft, c.is_service, c.state as full_state, c.primary_language, c.status, c.country, c.translation_enabled, CASE room.type WHEN 'ONE_TO_ONE' THEN c.full_name ELSE room.title END as chat_title FROM chat_rooms AS room LEFT JOIN messages m ON (m.packet_id = room.last_msg_id) LEFT JOIN USERS c ON c.user_id = chat_peer_id WHERE chat_title IS NOT null AND (room.last_msg_id <> '' OR room.type = 'CONFERENCE') ORDER BY m.rowid DESC", 0);
        // The main query and the member query in fillChatsAndUsers run inside this one
        // transaction, which ends in the outer finally block.
        this.database.beginTransaction();
        try {
            final Cursor _cursor = this.database.query(_statement);
            try {
                // Keyed by room peer_id. Each value is the member list shared by all result rows
                // for that room and is filled after the loop.
                final ArrayMap<String, ArrayList<PeerMember>> _map_1 = new ArrayMap<String, ArrayList<PeerMember>>();
                final int _cursorIndexOfPacketId_1 = _cursor.getColumnIndexOrThrow("packet_id");
                final int _cursorIndexOfPeerId = _cursor.getColumnIndexOrThrow("peer_id");
                final int _cursorIndexOfOut = _cursor.getColumnIndexOrThrow("out");
                final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
                final int _cursorIndexOfSenderId = _cursor.getColumnIndexOrThrow("sender_id");
                final int _cursorIndexOfReceiverId = _cursor.getColumnIndexOrThrow("receiver_id");
                final int _cursorIndexOfOrigTxt = _cursor.getColumnIndexOrThrow("orig_txt");
                final int _cursorIndexOfTransTxt = _cursor.getColumnIndexOrThrow("trans_txt");
                final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                final int _cursorIndexOfDisplayed = _cursor.getColumnIndexOrThrow("displayed");
                final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
                final int _cursorIndexOfChatPeerId = _cursor.getColumnIndexOrThrow("chat_peer_id");
                final int _cursorIndexOfChatAccountId = _cursor.getColumnIndexOrThrow("chat_account_id");
                final int _cursorIndexOfChatOwnerId = _cursor.getColumnIndexOrThrow("chat_owner_id");
                final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chat_type");
                final int _cursorIndexOfChatUnreadCount = _cursor.getColumnIndexOrThrow("chat_unread_count");
                final int _cursorIndexOfChatDraft = _cursor.getColumnIndexOrThrow("chat_draft");
                final int _cursorIndexOfIsService = _cursor.getColumnIndexOrThrow("is_service");
                final int _cursorIndexOfFullState = _cursor.getColumnIndexOrThrow("full_state");
                final int _cursorIndexOfPrimaryLanguage = _cursor.getColumnIndexOrThrow("primary_language");
                final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
                final int _cursorIndexOfTranslationEnabled = _cursor.getColumnIndexOrThrow("translation_enabled");
                final int _cursorIndexOfChatTitle = _cursor.getColumnIndexOrThrow("chat_title");
                List<UserDetails> _result = null;
                _result = new ArrayList<UserDetails>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    Message2 _cursorMessage = null;
                    // Message2 stays null when every messages column is NULL. That is what the
                    // LEFT JOIN gives when no message has the room's last_msg_id, such as a
                    // conference room whose last_msg_id is ''.
                    final boolean _cursorIsNull = _cursor.isNull(_cursorIndexOfPacketId_1) && _cursor.isNull(_cursorIndexOfPeerId) && _cursor.isNull(_cursorIndexOfOut) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfSenderId) && _cursor.isNull(_cursorIndexOfReceiverId) && _cursor.isNull(_cursorIndexOfOrigTxt) && _cursor.isNull(_cursorIndexOfTransTxt) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfDisplayed) && _cursor.isNull(_cursorIndexOfState);
                    if (!_cursorIsNull) {
                        _cursorMessage = new Message2();
                        final String _cursorTmpPacketId;
                        _cursorTmpPacketId = _cursor.getString(_cursorIndexOfPacketId_1);
                        _cursorMessage.setPacketId(_cursorTmpPacketId);
                        final String _cursorTmpPeerId;
                        _cursorTmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
                        _cursorMessage.setPeerId(_cursorTmpPeerId);
                        final boolean _cursorTmpOut;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfOut);
                        _cursorTmpOut = _tmp != 0;
                        _cursorMessage.setOut(_cursorTmpOut);
                        final int _cursorTmpType;
                        _cursorTmpType = _cursor.getInt(_cursorIndexOfType);
                        _cursorMessage.setType(_cursorTmpType);
                        final byte[] _cursorTmpContent;
                        _cursorTmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _cursorMessage.setContent(_cursorTmpContent);
                        final String _cursorTmpSenderId;
                        _cursorTmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        _cursorMessage.setSenderId(_cursorTmpSenderId);
                        final String _cursorTmpReceiverId;
                        _cursorTmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
                        _cursorMessage.setReceiverId(_cursorTmpReceiverId);
                        final String _cursorTmpOrigTxt;
                        _cursorTmpOrigTxt = _cursor.getString(_cursorIndexOfOrigTxt);
                        _cursorMessage.setOriginalText(_cursorTmpOrigTxt);
                        final String _cursorTmpTransTxt;
                        _cursorTmpTransTxt = _cursor.getString(_cursorIndexOfTransTxt);
                        _cursorMessage.setTranslatedText(_cursorTmpTransTxt);
                        final long _cursorTmpDate;
                        _cursorTmpDate = _cursor.getLong(_cursorIndexOfDate);
                        _cursorMessage.setDate(_cursorTmpDate);
                        final boolean _cursorTmpDisplayed;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfDisplayed);
                        _cursorTmpDisplayed = _tmp_1 != 0;
                        _cursorMessage.setDisplayed(_cursorTmpDisplayed);
                        final int _cursorTmpState;
                        _cursorTmpState = _cursor.getInt(_cursorIndexOfState);
                        _cursorMessage.setState(_cursorTmpState);
                    }
                    final Message2 _item_1;
                    _item_1 = _cursorMessage;
                    Translation _cursorTranslation = null;
                    // The room part, stored in a Translation, is built unless all its aliased
                    // columns are NULL; chat_title is included in that check.
                    final boolean _cursorIsNull_1 = _cursor.isNull(_cursorIndexOfChatPeerId) && _cursor.isNull(_cursorIndexOfChatAccountId) && _cursor.isNull(_cursorIndexOfChatOwnerId) && _cursor.isNull(_cursorIndexOfChatType) && _cursor.isNull(_cursorIndexOfChatUnreadCount) && _cursor.isNull(_cursorIndexOfChatDraft) && _cursor.isNull(_cursorIndexOfChatTitle);
                    if (!_cursorIsNull_1) {
                        _cursorTranslation = new Translation();
                        final String _cursorTmpPeerId_1;
                        _cursorTmpPeerId_1 = _cursor.getString(_cursorIndexOfChatPeerId);
                        _cursorTranslation.setPeerId(_cursorTmpPeerId_1);
                        final String _cursorTmpAccountId;
                        _cursorTmpAccountId = _cursor.getString(_cursorIndexOfChatAccountId);
                        _cursorTranslation.setAccountId(_cursorTmpAccountId);
                        final String _cursorTmpOwnerId;
                        _cursorTmpOwnerId = _cursor.getString(_cursorIndexOfChatOwnerId);
                        _cursorTranslation.setOwnerId(_cursorTmpOwnerId);
                        final String _cursorTmpType;
                        _cursorTmpType = _cursor.getString(_cursorIndexOfChatType);
                        _cursorTranslation.setType(_cursorTmpType);
                        final int _cursorTmpUnreadCount;
                        _cursorTmpUnreadCount = _cursor.getInt(_cursorIndexOfChatUnreadCount);
                        _cursorTranslation.setUnreadCount(_cursorTmpUnreadCount);
                        final String _cursorTmpDraft;
                        _cursorTmpDraft = _cursor.getString(_cursorIndexOfChatDraft);
                        _cursorTranslation.setDraft(_cursorTmpDraft);
                        final String _cursorTmpTitle;
                        _cursorTmpTitle = _cursor.getString(_cursorIndexOfChatTitle);
                        _cursorTranslation.setTitle(_cursorTmpTitle);
                    }
                    final UserDetails _item_2;
                    _item_2 = new UserDetails();
                    // is_service and the other profile columns come from a LEFT JOIN to users, so
                    // they can be NULL and are kept as nullable Boolean and Integer values.
                    final Boolean _tmpIsService;
                    final Integer _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfIsService)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsService);
                    }
                    if (_tmp_2 == null) {
                        _tmpIsService = null;
                    } else {
                        _tmpIsService = _tmp_2 != 0;
                    }
                    _item_2.setService(_tmpIsService);
                    final Integer _tmpFullState;
                    // full_state is users.state renamed in the SQL so it does not clash with the
                    // messages state column that Message2 reads above.
                    if (_cursor.isNull(_cursorIndexOfFullState)) {
                        _tmpFullState = null;
                    } else {
                        _tmpFullState = _cursor.getInt(_cursorIndexOfFullState);
                    }
                    _item_2.setFullState(_tmpFullState);
                    final String _tmpPrimaryLanguage;
                    _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                    _item_2.setPrimaryLanguage(_tmpPrimaryLanguage);
                    final String _tmpStatus;
                    _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                    _item_2.setStatus(_tmpStatus);
                    final String _tmpCountry;
                    _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                    _item_2.setCountry(_tmpCountry);
                    final Boolean _tmpTranslationEnabled;
                    final Integer _tmp_3;
                    if (_cursor.isNull(_cursorIndexOfTranslationEnabled)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                    }
                    if (_tmp_3 == null) {
                        _tmpTranslationEnabled = null;
                    } else {
                        _tmpTranslationEnabled = _tmp_3 != 0;
                    }
                    _item_2.setTranslationEnabled(_tmpTranslationEnabled);

                    // Rows with a NULL chat_peer_id get no member list. All rows of the same room
                    // share one list object through _map_1.
                    if (!_cursor.isNull(_cursorIndexOfChatPeerId)) {
                        final String _tmpKey_1;
                        _tmpKey_1 = _cursor.getString(_cursorIndexOfChatPeerId);
                        ArrayList<PeerMember> _tmpMembersCollection = _map_1.get(_tmpKey_1);
                        if (_tmpMembersCollection == null) {
                            _tmpMembersCollection = new ArrayList<PeerMember>();
                            _map_1.put(_tmpKey_1, _tmpMembersCollection);
                        }
                        _item_2.setMembers(_tmpMembersCollection);
                    }
                    _item_2.setMessage(_item_1);
                    _item_2.setChatRoom(_cursorTranslation);
                    _result.add(_item_2);
                }
                // Appends CHATS_AND_USERS rows to every member list. That query has no role
                // filter, so members with role 'none' are included here, unlike in
                // getConversations.
                fillChatsAndUsers(_map_1);
                // Marked successful only after the member query, so an exception in either read
                // ends the transaction without success.
                this.database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            // Runs after the inner finally has closed the cursor and released the query, so the
            // transaction ends last on every path.
            this.database.endTransaction();
        }
    }

    /**
     * Searches chat rooms whose title, or whose peer user's full_name, contains keyWord. It
     * returns items shaped like those of getAllChats, sorted by name descending. There is no
     * last_msg_id filter, so rooms without messages can match.
     */
    @Override
    public List<UserChatItem> getChatsByPeer(final String keyWord) {
        // A row matches when either LIKE succeeds. For rooms with no users row, c.full_name is
        // NULL and only the title can match. A null keyWord makes both patterns NULL, so nothing
        // matches.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT room.peer_id as user_id, c.is_service, c.status, CASE room.type WHEN 'ONE_TO_ONE' THEN c.full_name ELSE room.title END as full_name FROM chat_rooms AS room LEFT JOIN USERS c ON c.user_id = room.peer_id WHERE title like '%' || ? || '%' or c.full_name like '%' || ? || '%' ORDER BY full_name DESC", 2);
        // Both placeholders take the same keyWord: the first tests the title and the second tests
        // the user's full name.
        int _argIndex = 1;
        if (keyWord == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyWord);
        }
        _argIndex = 2;
        if (keyWord == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyWord);
        }
        // The transaction is opened after binding and wraps only this single read; it is marked
        // successful after the cursor has been read.
        this.database.beginTransaction();
        try {
            final Cursor _cursor = this.database.query(_statement);
            try {
                final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
                final int _cursorIndexOfIsService = _cursor.getColumnIndexOrThrow("is_service");
                final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                final int _cursorIndexOfFullName = _cursor.getColumnIndexOrThrow("full_name");
                final List<UserChatItem> _result = new ArrayList<UserChatItem>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final UserChatItem _item;
                    final String _tmpUserId;
                    _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                    final Boolean _tmpIsService;
                    final Integer _tmp;
                    if (_cursor.isNull(_cursorIndexOfIsService)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getInt(_cursorIndexOfIsService);
                    }
                    if (_tmp == null) {
                        _tmpIsService = null;
                    } else {
                        _tmpIsService = _tmp != 0;
                    }
                    final String _tmpStatus;
                    _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                    final String _tmpFullName;
                    _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                    // The flag passed here is null when no users row joined, false for 0, and true
                    // for any other stored value.
                    _item = new UserChatItem(_tmpUserId,_tmpFullName,_tmpStatus,_tmpIsService);
                    _result.add(_item);
                }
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

    /**
     * Searches message text. It returns one UserDetails per message whose translated or original
     * text contains keyWord, with the room, peer profile and member list attached as in
     * getChatPreviews. Rooms with unread messages come first, then newer messages.
     */
    @Override
    public List<UserDetails> getPreviewsByPeer(final String keyWord) {
        // This query starts from messages, so a room with several matching messages yields several
        // rows. The sort key is 1 when unread_count is above 0 and 0 otherwise, then rowid
        // descending. Example: a message in a room with 3 unread comes before any message in a
        // room with 0 unread, however new that message is. Messages whose room row is missing, or
        // whose room has last_msg_id '', are dropped by the WHERE clause.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT m.*, room.peer_id as chat_peer_id, room.account_id as chat_account_id, room.owner_id as chat_owner_id, room.type as chat_type, room.unread_count as chat_unread_count, room.draft as chat_draft, c.is_service, c.state as full_state, c.primary_language, c.status, c.country, c.translation_enabled, CASE room.type WHEN 'ONE_TO_ONE' THEN c.full_name ELSE room.title END as chat_title FROM messages AS m LEFT JOIN chat_rooms AS room ON (room.peer_id = m.peer_id) LEFT JOIN USERS c ON c.user_id = chat_peer_id WHERE chat_title IS NOT null AND room.last_msg_id <> '' AND (m.trans_txt LIKE '%' || ? || '%' OR m.orig_txt LIKE '%' || ? || '%') ORDER BY CASE WHEN room.unread_count > 0 THEN 1 ELSE 0 END DESC, m.rowid DESC", 2);
        // Placeholder 1 is matched against trans_txt and placeholder 2 against orig_txt; a null
        // keyWord makes both NULL and returns an empty list.
        int _argIndex = 1;
        if (keyWord == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyWord);
        }
        _argIndex = 2;
        if (keyWord == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyWord);
        }
        // As in getChatPreviews, the search and the member query share one transaction.
        this.database.beginTransaction();
        try {
            final Cursor _cursor = this.database.query(_statement);
            try {
                // Several rows from the same room share one member list here, so its members are
                // loaded once per distinct chat_peer_id.
                final ArrayMap<String, ArrayList<PeerMember>> _map_1 = new ArrayMap<String, ArrayList<PeerMember>>();
                final int _cursorIndexOfPacketId_1 = _cursor.getColumnIndexOrThrow("packet_id");
                final int _cursorIndexOfPeerId = _cursor.getColumnIndexOrThrow("peer_id");
                final int _cursorIndexOfOut = _cursor.getColumnIndexOrThrow("out");
                final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
                final int _cursorIndexOfSenderId = _cursor.getColumnIndexOrThrow("sender_id");
                final int _cursorIndexOfReceiverId = _cursor.getColumnIndexOrThrow("receiver_id");
                final int _cursorIndexOfOrigTxt = _cursor.getColumnIndexOrThrow("orig_txt");
                final int _cursorIndexOfTransTxt = _cursor.getColumnIndexOrThrow("trans_txt");
                final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                final int _cursorIndexOfDisplayed = _cursor.getColumnIndexOrThrow("displayed");
                final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
                final int _cursorIndexOfChatPeerId = _cursor.getColumnIndexOrThrow("chat_peer_id");
                final int _cursorIndexOfChatAccountId = _cursor.getColumnIndexOrThrow("chat_account_id");
                final int _cursorIndexOfChatOwnerId = _cursor.getColumnIndexOrThrow("chat_owner_id");
                final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chat_type");
                final int _cursorIndexOfChatUnreadCount = _cursor.getColumnIndexOrThrow("chat_unread_count");
                final int _cursorIndexOfChatDraft = _cursor.getColumnIndexOrThrow("chat_draft");
                final int _cursorIndexOfIsService = _cursor.getColumnIndexOrThrow("is_service");
                final int _cursorIndexOfFullState = _cursor.getColumnIndexOrThrow("full_state");
                final int _cursorIndexOfPrimaryLanguage = _cursor.getColumnIndexOrThrow("primary_language");
                final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
                final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
                final int _cursorIndexOfTranslationEnabled = _cursor.getColumnIndexOrThrow("translation_enabled");
                final int _cursorIndexOfChatTitle = _cursor.getColumnIndexOrThrow("chat_title");
                List<UserDetails> _result = null;
                _result = new ArrayList<UserDetails>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    Message2 _cursorMessage = null;
                    // Mapping is the same as in getChatPreviews: Message2 is left null only if
                    // every messages column in the row is NULL.
                    final boolean _cursorIsNull = _cursor.isNull(_cursorIndexOfPacketId_1) && _cursor.isNull(_cursorIndexOfPeerId) && _cursor.isNull(_cursorIndexOfOut) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfSenderId) && _cursor.isNull(_cursorIndexOfReceiverId) && _cursor.isNull(_cursorIndexOfOrigTxt) && _cursor.isNull(_cursorIndexOfTransTxt) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfDisplayed) && _cursor.isNull(_cursorIndexOfState);
                    if (!_cursorIsNull) {
                        _cursorMessage = new Message2();
                        final String _cursorTmpPacketId;
                        _cursorTmpPacketId = _cursor.getString(_cursorIndexOfPacketId_1);
                        _cursorMessage.setPacketId(_cursorTmpPacketId);
                        final String _cursorTmpPeerId;
                        _cursorTmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
                        _cursorMessage.setPeerId(_cursorTmpPeerId);
                        final boolean _cursorTmpOut;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfOut);
                        _cursorTmpOut = _tmp != 0;
                        _cursorMessage.setOut(_cursorTmpOut);
                        final int _cursorTmpType;
                        _cursorTmpType = _cursor.getInt(_cursorIndexOfType);
                        _cursorMessage.setType(_cursorTmpType);
                        final byte[] _cursorTmpContent;
                        _cursorTmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _cursorMessage.setContent(_cursorTmpContent);
                        final String _cursorTmpSenderId;
                        _cursorTmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        _cursorMessage.setSenderId(_cursorTmpSenderId);
                        final String _cursorTmpReceiverId;
                        _cursorTmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
                        _cursorMessage.setReceiverId(_cursorTmpReceiverId);
                        final String _cursorTmpOrigTxt;
                        _cursorTmpOrigTxt = _cursor.getString(_cursorIndexOfOrigTxt);
                        _cursorMessage.setOriginalText(_cursorTmpOrigTxt);
                        final String _cursorTmpTransTxt;
                        _cursorTmpTransTxt = _cursor.getString(_cursorIndexOfTransTxt);
                        _cursorMessage.setTranslatedText(_cursorTmpTransTxt);
                        final long _cursorTmpDate;
                        _cursorTmpDate = _cursor.getLong(_cursorIndexOfDate);
                        _cursorMessage.setDate(_cursorTmpDate);
                        final boolean _cursorTmpDisplayed;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfDisplayed);
                        _cursorTmpDisplayed = _tmp_1 != 0;
                        _cursorMessage.setDisplayed(_cursorTmpDisplayed);
                        final int _cursorTmpState;
                        _cursorTmpState = _cursor.getInt(_cursorIndexOfState);
                        _cursorMessage.setState(_cursorTmpState);
                    }
                    final Message2 _item_1;
                    _item_1 = _cursorMessage;
                    Translation _cursorTranslation = null;
                    // The room columns come from a LEFT JOIN, but the WHERE clause needs a
                    // non-null chat_title, so every surviving row has at least that column set.
                    final boolean _cursorIsNull_1 = _cursor.isNull(_cursorIndexOfChatPeerId) && _cursor.isNull(_cursorIndexOfChatAccountId) && _cursor.isNull(_cursorIndexOfChatOwnerId) && _cursor.isNull(_cursorIndexOfChatType) && _cursor.isNull(_cursorIndexOfChatUnreadCount) && _cursor.isNull(_cursorIndexOfChatDraft) && _cursor.isNull(_cursorIndexOfChatTitle);
                    if (!_cursorIsNull_1) {
                        _cursorTranslation = new Translation();
                        final String _cursorTmpPeerId_1;
                        _cursorTmpPeerId_1 = _cursor.getString(_cursorIndexOfChatPeerId);
                        _cursorTranslation.setPeerId(_cursorTmpPeerId_1);
                        final String _cursorTmpAccountId;
                        _cursorTmpAccountId = _cursor.getString(_cursorIndexOfChatAccountId);
                        _cursorTranslation.setAccountId(_cursorTmpAccountId);
                        final String _cursorTmpOwnerId;
                        _cursorTmpOwnerId = _cursor.getString(_cursorIndexOfChatOwnerId);
                        _cursorTranslation.setOwnerId(_cursorTmpOwnerId);
                        final String _cursorTmpType;
                        _cursorTmpType = _cursor.getString(_cursorIndexOfChatType);
                        _cursorTranslation.setType(_cursorTmpType);
                        final int _cursorTmpUnreadCount;
                        _cursorTmpUnreadCount = _cursor.getInt(_cursorIndexOfChatUnreadCount);
                        _cursorTranslation.setUnreadCount(_cursorTmpUnreadCount);
                        final String _cursorTmpDraft;
                        _cursorTmpDraft = _cursor.getString(_cursorIndexOfChatDraft);
                        _cursorTranslation.setDraft(_cursorTmpDraft);
                        final String _cursorTmpTitle;
                        _cursorTmpTitle = _cursor.getString(_cursorIndexOfChatTitle);
                        _cursorTranslation.setTitle(_cursorTmpTitle);
                    }
                    final UserDetails _item_2;
                    _item_2 = new UserDetails();
                    final Boolean _tmpIsService;
                    final Integer _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfIsService)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsService);
                    }
                    if (_tmp_2 == null) {
                        _tmpIsService = null;
                    } else {
                        _tmpIsService = _tmp_2 != 0;
                    }
                    _item_2.setService(_tmpIsService);
                    final Integer _tmpFullState;
                    if (_cursor.isNull(_cursorIndexOfFullState)) {
                        _tmpFullState = null;
                    } else {
                        _tmpFullState = _cursor.getInt(_cursorIndexOfFullState);
                    }
                    _item_2.setFullState(_tmpFullState);
                    final String _tmpPrimaryLanguage;
                    _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                    _item_2.setPrimaryLanguage(_tmpPrimaryLanguage);
                    final String _tmpStatus;
                    _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                    _item_2.setStatus(_tmpStatus);
                    final String _tmpCountry;
                    _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                    _item_2.setCountry(_tmpCountry);
                    final Boolean _tmpTranslationEnabled;
                    final Integer _tmp_3;
                    if (_cursor.isNull(_cursorIndexOfTranslationEnabled)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                    }
                    if (_tmp_3 == null) {
                        _tmpTranslationEnabled = null;
                    } else {
                        _tmpTranslationEnabled = _tmp_3 != 0;
                    }
                    _item_2.setTranslationEnabled(_tmpTranslationEnabled);

                    // Only rows with a non-null chat_peer_id are linked to a member list.
                    if (!_cursor.isNull(_cursorIndexOfChatPeerId)) {
                        final String _tmpKey_1;
                        _tmpKey_1 = _cursor.getString(_cursorIndexOfChatPeerId);
                        ArrayList<PeerMember> _tmpMembersCollection = _map_1.get(_tmpKey_1);
                        if (_tmpMembersCollection == null) {
                            _tmpMembersCollection = new ArrayList<PeerMember>();
                            _map_1.put(_tmpKey_1, _tmpMembersCollection);
                        }
                        _item_2.setMembers(_tmpMembersCollection);
                    }
                    _item_2.setMessage(_item_1);
                    _item_2.setChatRoom(_cursorTranslation);
                    _result.add(_item_2);
                }
                // Must follow the loop, because it fills the lists that the loop attached to each
                // result item.
                fillChatsAndUsers(_map_1);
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

    /**
     * Loads PHONES_EMAILS rows for each user_id key in the map and appends each one, as a
     * Participant2, to that key's list. Keys are bind parameters, so a map with more than 999
     * keys, SQLite's traditional bind-parameter limit, is split into batches.
     */
    private void fillPhonesEmails(final ArrayMap<String, ArrayList<Participant2>> _map) {
        final Set<String> _mapKeySet = _map.keySet();
        // An empty map runs no query and leaves every list unchanged.
        if (_mapKeySet.isEmpty()) {
            return;
        }
        // Query the keys in batches of 999.
        if (_map.size() > 999) {
            // Example: 2500 keys give sub-maps of 999, 999 and 502 entries. Each goes back into
            // this method and, having at most 999 keys, takes the single-query path. The sub-maps
            // hold the same list objects, so rows added in the recursive calls land in the
            // caller's lists.
            ArrayMap<String, ArrayList<Participant2>> _tmpInnerMap = new ArrayMap<String, ArrayList<Participant2>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                // A full batch is queried at once, and a new map replaces it so later keys do not
                // add to the batch just sent.
                if (_tmpIndex == 999) {
                    fillPhonesEmails(_tmpInnerMap);
                    _tmpInnerMap = new ArrayMap<String, ArrayList<Participant2>>(999);
                    _tmpIndex = 0;
                }
            }
            // Sends the last partial batch, such as the 502 keys left over from 2500; when the key
            // count is an exact multiple of 999 nothing is left.
            if (_tmpIndex > 0) {
                fillPhonesEmails(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `_id`,`user_id`,`value`,`value_type`,`type` FROM `PHONES_EMAILS` WHERE `user_id` IN (");
        final int _inputSize = _mapKeySet.size();
        // Writes one comma-separated ? per key, so 3 keys give "IN (?,?,?)" and argCount is 3.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys bind in the key set's iteration order, starting at index 1. A null key binds NULL,
        // which an IN list never matches.
        for (final String _item : _mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = this.database.query(_stmt);
        try {
            final int _itemKeyIndex = _cursor.getColumnIndex("user_id");
            // getColumnIndex returns -1 for a missing column; then no rows are mapped and every
            // list stays empty.
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
            final int _cursorIndexOfValueType = _cursor.getColumnIndexOrThrow("value_type");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            while (_cursor.moveToNext()) {
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final String _tmpKey = _cursor.getString(_itemKeyIndex);
                    // The list comes from the map by key, so a user's rows collect in the list
                    // shared by all result items for that user. Rows whose user_id is not a key
                    // are skipped.
                    final ArrayList<Participant2> _tmpPhonesEmailsCollection = _map.get(_tmpKey);
                    if (_tmpPhonesEmailsCollection != null) {
                        final Participant2 _item_1;
                        _item_1 = new Participant2();
                        _item_1.setId(_cursor.getInt(_cursorIndexOfId));
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item_1.setUserId(_tmpUserId);
                        final String _tmpValue;
                        _tmpValue = _cursor.getString(_cursorIndexOfValue);
                        _item_1.setValue(_tmpValue);
                        final String _tmpValueType;
                        _tmpValueType = _cursor.getString(_cursorIndexOfValueType);
                        _item_1.setValueType(_tmpValueType);
                        final String _tmpType;
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                        _item_1.setType(_tmpType);
                        _tmpPhonesEmailsCollection.add(_item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Loads CHATS_AND_USERS rows for each peer_id key in the map and appends each one, as a
     * PeerMember, to that key's list, without filtering by role. Batching and recursion follow the
     * same 999-key rule as fillPhonesEmails.
     */
    private void fillChatsAndUsers(final ArrayMap<String, ArrayList<PeerMember>> _map) {
        final Set<String> _mapKeySet = _map.keySet();
        // No keys means no query; both preview methods reach this when no row had a chat_peer_id.
        if (_mapKeySet.isEmpty()) {
            return;
        }
        // Query the keys in batches of 999.
        if (_map.size() > 999) {
            // Example: 1000 keys give a first batch of 999 sent at once and a second batch of 1
            // sent after the loop. Both share their list objects with the original map.
            ArrayMap<String, ArrayList<PeerMember>> _tmpInnerMap = new ArrayMap<String, ArrayList<PeerMember>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    fillChatsAndUsers(_tmpInnerMap);
                    _tmpInnerMap = new ArrayMap<String, ArrayList<PeerMember>>(999);
                    _tmpIndex = 0;
                }
            }
            if (_tmpIndex > 0) {
                fillChatsAndUsers(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `_id`,`peer_id`,`user_id`,`role` FROM `CHATS_AND_USERS` WHERE `peer_id` IN (");
        final int _inputSize = _mapKeySet.size();
        // One placeholder per key, so the IN list length always equals the number of bound
        // arguments.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : _mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = this.database.query(_stmt);
        try {
            // Without a peer_id column the rows cannot be matched to lists, so the method returns
            // and leaves them empty.
            final int _itemKeyIndex = _cursor.getColumnIndex("peer_id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfPeerId = _cursor.getColumnIndexOrThrow("peer_id");
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfRole = _cursor.getColumnIndexOrThrow("role");
            while (_cursor.moveToNext()) {
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final String _tmpKey = _cursor.getString(_itemKeyIndex);
                    // Members are grouped by peer_id. Every result item of the same room sees the
                    // same growing list, and rows for peers not in the map are ignored.
                    final ArrayList<PeerMember> _tmpMembersCollection = _map.get(_tmpKey);
                    if (_tmpMembersCollection != null) {
                        final PeerMember _item_1;
                        _item_1 = new PeerMember();
                        // _id is read as an int, and role is copied as stored, including 'none'.
                        _item_1.setId(_cursor.getInt(_cursorIndexOfId));
                        final String _tmpPeerId;
                        _tmpPeerId = _cursor.getString(_cursorIndexOfPeerId);
                        _item_1.setPeerId(_tmpPeerId);
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item_1.setUserId(_tmpUserId);
                        final String _tmpRole;
                        _tmpRole = _cursor.getString(_cursorIndexOfRole);
                        _item_1.setRole(_tmpRole);
                        _tmpMembersCollection.add(_item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }
}
