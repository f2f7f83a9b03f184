/*
 * Wires a Room database over SQLite, with seven tables: USERS, MESSAGES, CHAT_ROOMS, MISSED_CALLS,
 * CHATS_AND_USERS, PHONES_EMAILS and YOUGIVER_PROFILE. createOpenHelper hands a RoomOpenHelper
 * delegate to the configured SQLite helper factory. The delegate builds the schema on first
 * creation, turns on foreign keys on every open, and checks after a migration that each table
 * still matches the expected layout. clearAllTables empties every table in one transaction, then
 * checkpoints and compacts the file. Six accessors each create one DAO instance lazily and share
 * it across threads.
 */
package com.jalranex.droidtranslator.data.datasource.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.jalranex.droidtranslator.data.datasource.local.dao.ChatDao;
import com.jalranex.droidtranslator.data.datasource.local.dao.ChatDao2;
import com.jalranex.droidtranslator.data.datasource.local.dao.ChatRoomDaoImpl;
import com.jalranex.droidtranslator.data.datasource.local.dao.ContactDao;
import com.jalranex.droidtranslator.data.datasource.local.dao.MessageDao;
import com.jalranex.droidtranslator.data.datasource.local.dao.MessageDao2;
import com.jalranex.droidtranslator.data.datasource.local.dao.MissedCallDaoImpl;
import com.jalranex.droidtranslator.data.datasource.local.dao.TranslationDao;
import com.jalranex.droidtranslator.data.datasource.local.dao.UserDao;
import com.jalranex.droidtranslator.data.datasource.local.dao.UserDaoImpl;
import com.jalranex.droidtranslator.data.datasource.local.dao.AttachmentDao;
import com.jalranex.droidtranslator.data.datasource.local.dao.YouGiverProfileDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"}) public class AppRoomDatabase_Impl extends AppRoomDatabase {
  // Holds the ContactDao returned by contactDao(), which is a MissedCallDaoImpl. It is volatile so
  // the unlocked null check in the accessor sees a fully built instance published by another
  // thread.
  private volatile ContactDao userDao;

  // Holds the ChatDao returned by chatDao(), which is a ChatDao2. It is null until first requested
  // and is set at most once, under the lock on this.
  private volatile ChatDao messageDao;

  // Holds the MessageDao returned by messageDao(), which is a MessageDao2. It is created lazily
  // like the other DAO fields.
  private volatile MessageDao chatRoomDao;

  // Holds the UserDao returned by userDao(), which is a UserDaoImpl. It is created lazily like the
  // other DAO fields.
  private volatile UserDao chatsUsersDao;

  // Holds the AttachmentDao returned by attachmentDao(), which is a YouGiverProfileDaoImpl. It is
  // created lazily like the other DAO fields.
  private volatile AttachmentDao phonesEmailsDao;

  // Holds the TranslationDao returned by translationDao(), which is a ChatRoomDaoImpl. It is
  // created lazily like the other DAO fields.
  private volatile TranslationDao missedCallsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 47, followed by two hash strings. RoomOpenHelper
    // compares these against the identity hash stored in room_master_table, so that an existing
    // file with a different schema is migrated or rejected instead of being read with the wrong
    // layout.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(47) {
      // Runs only when the database file is first created. It creates all seven tables and their
      // indices, then records the schema identity so that later opens can check it.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // user_id uses COLLATE NOCASE, so keys that differ only in ASCII letter case, such as "Ab"
        // and "ab", collide on the primary key. birthday and content are the only columns here
        // that accept NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `USERS` (`user_id` TEXT NOT NULL COLLATE NOCASE, `full_name` TEXT NOT NULL, `primary_language` TEXT NOT NULL, `birthday` INTEGER, `content` BLOB, `avatar_last_update_time` INTEGER NOT NULL, `gender` TEXT NOT NULL, `status` TEXT NOT NULL, `account_id` TEXT NOT NULL, `state` INTEGER NOT NULL, `country` TEXT NOT NULL, `about` TEXT NOT NULL, `os` TEXT NOT NULL, `translation_enabled` INTEGER NOT NULL, `call_translation_enabled` INTEGER NOT NULL, `notifications_enabled` INTEGER NOT NULL, `files_enabled` INTEGER NOT NULL, `calls_enabled` INTEGER NOT NULL, `is_service` INTEGER NOT NULL, `is_owner` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_USERS_user_id` ON `USERS` (`user_id`)");
        // Each message is keyed by packet_id. The separate non-unique index on peer_id serves
        // lookups of every message in one conversation, where many rows share a peer_id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MESSAGES` (`packet_id` TEXT NOT NULL, `peer_id` TEXT NOT NULL, `out` INTEGER NOT NULL, `type` INTEGER NOT NULL, `content` BLOB, `sender_id` TEXT NOT NULL, `receiver_id` TEXT NOT NULL, `orig_txt` TEXT NOT NULL, `trans_txt` TEXT NOT NULL, `date` INTEGER NOT NULL, `displayed` INTEGER NOT NULL, `state` INTEGER NOT NULL, PRIMARY KEY(`packet_id`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_MESSAGES_packet_id` ON `MESSAGES` (`packet_id`)");
        _db.execSQL("CREATE  INDEX `index_MESSAGES_peer_id` ON `MESSAGES` (`peer_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CHAT_ROOMS` (`peer_id` TEXT NOT NULL, `type` TEXT NOT NULL, `owner_id` TEXT NOT NULL, `title` TEXT NOT NULL, `desc` TEXT NOT NULL, `draft` TEXT NOT NULL, `account_id` TEXT NOT NULL, `last_msg_id` TEXT NOT NULL, `unread_count` INTEGER NOT NULL, PRIMARY KEY(`peer_id`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_CHAT_ROOMS_peer_id` ON `CHAT_ROOMS` (`peer_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MISSED_CALLS` (`call_id` TEXT NOT NULL, PRIMARY KEY(`call_id`))");
        // Each row links one user_id to one CHAT_ROOMS peer_id. The unique index below allows a
        // user at most one row per room. Deleting the room deletes its rows through ON DELETE
        // CASCADE, but only on connections where foreign keys are switched on, as onOpen does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CHATS_AND_USERS` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `peer_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `role` TEXT NOT NULL, FOREIGN KEY(`peer_id`) REFERENCES `CHAT_ROOMS`(`peer_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_CHATS_AND_USERS_peer_id_user_id` ON `CHATS_AND_USERS` (`peer_id`, `user_id`)");
        // Contact values belong to a USERS row and cascade away with it. The unique (user_id,
        // value) index rejects the same value twice for one user, whatever its value_type or type.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PHONES_EMAILS` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT NOT NULL, `value` TEXT NOT NULL, `value_type` TEXT NOT NULL, `type` TEXT NOT NULL, FOREIGN KEY(`user_id`) REFERENCES `USERS`(`user_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_PHONES_EMAILS_user_id_value` ON `PHONES_EMAILS` (`user_id`, `value`)");
        // account_id is both the primary key and a foreign key to USERS.user_id. Each user can
        // therefore have at most one profile row, and that row is removed when the user is
        // deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `YOUGIVER_PROFILE` (`account_id` TEXT NOT NULL, `name` TEXT NOT NULL, `country` TEXT NOT NULL, `city` TEXT NOT NULL, `address` TEXT NOT NULL, `phone` TEXT NOT NULL, PRIMARY KEY(`account_id`), FOREIGN KEY(`account_id`) REFERENCES `USERS`(`user_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // This bookkeeping table is outside the seven entity tables. It is neither dropped by
        // dropAllTables nor emptied by clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row id is fixed, so INSERT OR REPLACE overwrites the single identity row instead of
        // adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7bd4c41da4c2359674a601430bac1e4e\")");
      }

      // RoomOpenHelper calls this when the schema is rebuilt instead of migrated. It drops exactly
      // the seven entity tables, and IF EXISTS keeps it from failing when a table is already
      // absent.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `USERS`");
        _db.execSQL("DROP TABLE IF EXISTS `MESSAGES`");
        _db.execSQL("DROP TABLE IF EXISTS `CHAT_ROOMS`");
        _db.execSQL("DROP TABLE IF EXISTS `MISSED_CALLS`");
        _db.execSQL("DROP TABLE IF EXISTS `CHATS_AND_USERS`");
        _db.execSQL("DROP TABLE IF EXISTS `PHONES_EMAILS`");
        _db.execSQL("DROP TABLE IF EXISTS `YOUGIVER_PROFILE`");
      }

      // Forwards creation to each registered RoomDatabase callback in list order. mCallbacks is
      // null when no callback was registered, so the loop is skipped.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase is assigned first so that code run by the later steps and callbacks sees the
      // open connection.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker is set up before the user callbacks run, so that changes made
        // inside onOpen callbacks can already be observed.
        AppRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after a migration. For each table in turn, it builds the expected TableInfo and
      // compares it with what TableInfo.read finds in the file. The first table that differs
      // throws IllegalStateException listing both layouts, and the tables after it are not
      // checked.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // TableInfo.Column takes a name, a type, a not-null flag and a primary-key position, where
        // 0 means not part of the key. user_id is (TEXT, true, 1): not null and the only
        // primary-key column.
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(20);
        _columnsUsers.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1));
        _columnsUsers.put("full_name", new TableInfo.Column("full_name", "TEXT", true, 0));
        _columnsUsers.put("primary_language", new TableInfo.Column("primary_language", "TEXT", true, 0));
        // birthday and content are expected nullable (false), matching the CREATE statement. A
        // migration that adds NOT NULL to either fails the equals check below.
        _columnsUsers.put("birthday", new TableInfo.Column("birthday", "INTEGER", false, 0));
        _columnsUsers.put("content", new TableInfo.Column("content", "BLOB", false, 0));
        _columnsUsers.put("avatar_last_update_time", new TableInfo.Column("avatar_last_update_time", "INTEGER", true, 0));
        _columnsUsers.put("gender", new TableInfo.Column("gender", "TEXT", true, 0));
        _columnsUsers.put("status", new TableInfo.Column("status", "TEXT", true, 0));
        _columnsUsers.put("account_id", new TableInfo.Column("account_id", "TEXT", true, 0));
        _columnsUsers.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsUsers.put("country", new TableInfo.Column("country", "TEXT", true, 0));
        _columnsUsers.put("about", new TableInfo.Column("about", "TEXT", true, 0));
        _columnsUsers.put("os", new TableInfo.Column("os", "TEXT", true, 0));
        _columnsUsers.put("translation_enabled", new TableInfo.Column("translation_enabled", "INTEGER", true, 0));
        _columnsUsers.put("call_translation_enabled", new TableInfo.Column("call_translation_enabled", "INTEGER", true, 0));
        _columnsUsers.put("notifications_enabled", new TableInfo.Column("notifications_enabled", "INTEGER", true, 0));
        _columnsUsers.put("files_enabled", new TableInfo.Column("files_enabled", "INTEGER", true, 0));
        _columnsUsers.put("calls_enabled", new TableInfo.Column("calls_enabled", "INTEGER", true, 0));
        _columnsUsers.put("is_service", new TableInfo.Column("is_service", "INTEGER", true, 0));
        _columnsUsers.put("is_owner", new TableInfo.Column("is_owner", "INTEGER", true, 0));
        // USERS is expected to have no foreign keys of its own. The tables that reference it
        // declare theirs in their own TableInfo.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(1);
        _indicesUsers.add(new TableInfo.Index("index_USERS_user_id", true, Arrays.asList("user_id")));
        final TableInfo _infoUsers = new TableInfo("USERS", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final TableInfo _existingUsers = TableInfo.read(_db, "USERS");
        // Any difference in column set, type, nullability or key position makes the comparison
        // fail. The exception aborts the open instead of letting DAOs run against a mismatched
        // table.
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle USERS(com.jalranex.droidtranslator.data.datasource.local.entity.UserEntity).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(12);
        _columnsMessages.put("packet_id", new TableInfo.Column("packet_id", "TEXT", true, 1));
        _columnsMessages.put("peer_id", new TableInfo.Column("peer_id", "TEXT", true, 0));
        _columnsMessages.put("out", new TableInfo.Column("out", "INTEGER", true, 0));
        _columnsMessages.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsMessages.put("content", new TableInfo.Column("content", "BLOB", false, 0));
        _columnsMessages.put("sender_id", new TableInfo.Column("sender_id", "TEXT", true, 0));
        _columnsMessages.put("receiver_id", new TableInfo.Column("receiver_id", "TEXT", true, 0));
        _columnsMessages.put("orig_txt", new TableInfo.Column("orig_txt", "TEXT", true, 0));
        _columnsMessages.put("trans_txt", new TableInfo.Column("trans_txt", "TEXT", true, 0));
        _columnsMessages.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsMessages.put("displayed", new TableInfo.Column("displayed", "INTEGER", true, 0));
        _columnsMessages.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(2);
        _indicesMessages.add(new TableInfo.Index("index_MESSAGES_packet_id", true, Arrays.asList("packet_id")));
        // The peer_id index is expected non-unique (false), matching the plain CREATE INDEX. The
        // packet_id index is unique.
        _indicesMessages.add(new TableInfo.Index("index_MESSAGES_peer_id", false, Arrays.asList("peer_id")));
        final TableInfo _infoMessages = new TableInfo("MESSAGES", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(_db, "MESSAGES");
        if (! _infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle MESSAGES(com.jalranex.droidtranslator.data.datasource.local.entity.MessageEntity).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        final HashMap<String, TableInfo.Column> _columnsChatRooms = new HashMap<String, TableInfo.Column>(9);
        _columnsChatRooms.put("peer_id", new TableInfo.Column("peer_id", "TEXT", true, 1));
        _columnsChatRooms.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsChatRooms.put("owner_id", new TableInfo.Column("owner_id", "TEXT", true, 0));
        _columnsChatRooms.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsChatRooms.put("desc", new TableInfo.Column("desc", "TEXT", true, 0));
        _columnsChatRooms.put("draft", new TableInfo.Column("draft", "TEXT", true, 0));
        _columnsChatRooms.put("account_id", new TableInfo.Column("account_id", "TEXT", true, 0));
        _columnsChatRooms.put("last_msg_id", new TableInfo.Column("last_msg_id", "TEXT", true, 0));
        _columnsChatRooms.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatRooms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatRooms = new HashSet<TableInfo.Index>(1);
        _indicesChatRooms.add(new TableInfo.Index("index_CHAT_ROOMS_peer_id", true, Arrays.asList("peer_id")));
        final TableInfo _infoChatRooms = new TableInfo("CHAT_ROOMS", _columnsChatRooms, _foreignKeysChatRooms, _indicesChatRooms);
        final TableInfo _existingChatRooms = TableInfo.read(_db, "CHAT_ROOMS");
        if (! _infoChatRooms.equals(_existingChatRooms)) {
          throw new IllegalStateException("Migration didn't properly handle CHAT_ROOMS(com.jalranex.droidtranslator.data.datasource.local.entity.ChatRoomEntity).\n"
                  + " Expected:\n" + _infoChatRooms + "\n"
                  + " Found:\n" + _existingChatRooms);
        }
        final HashMap<String, TableInfo.Column> _columnsMissedCalls = new HashMap<String, TableInfo.Column>(1);
        _columnsMissedCalls.put("call_id", new TableInfo.Column("call_id", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMissedCalls = new HashSet<TableInfo.ForeignKey>(0);
        // MISSED_CALLS is expected to have no indices, because its CREATE statement declares none
        // besides the primary key.
        final HashSet<TableInfo.Index> _indicesMissedCalls = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMissedCalls = new TableInfo("MISSED_CALLS", _columnsMissedCalls, _foreignKeysMissedCalls, _indicesMissedCalls);
        final TableInfo _existingMissedCalls = TableInfo.read(_db, "MISSED_CALLS");
        if (! _infoMissedCalls.equals(_existingMissedCalls)) {
          throw new IllegalStateException("Migration didn't properly handle MISSED_CALLS(com.jalranex.droidtranslator.data.datasource.local.entity.MissedCallsEntity).\n"
                  + " Expected:\n" + _infoMissedCalls + "\n"
                  + " Found:\n" + _existingMissedCalls);
        }
        final HashMap<String, TableInfo.Column> _columnsChatsAndUsers = new HashMap<String, TableInfo.Column>(4);
        _columnsChatsAndUsers.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsChatsAndUsers.put("peer_id", new TableInfo.Column("peer_id", "TEXT", true, 0));
        _columnsChatsAndUsers.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0));
        _columnsChatsAndUsers.put("role", new TableInfo.Column("role", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatsAndUsers = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the local columns and the referenced columns. "CASCADE" and "NO ACTION" must
        // match the CREATE clause exactly.
        _foreignKeysChatsAndUsers.add(new TableInfo.ForeignKey("CHAT_ROOMS", "CASCADE", "NO ACTION", Arrays.asList("peer_id"), Arrays.asList("peer_id")));
        final HashSet<TableInfo.Index> _indicesChatsAndUsers = new HashSet<TableInfo.Index>(1);
        _indicesChatsAndUsers.add(new TableInfo.Index("index_CHATS_AND_USERS_peer_id_user_id", true, Arrays.asList("peer_id", "user_id")));
        final TableInfo _infoChatsAndUsers = new TableInfo("CHATS_AND_USERS", _columnsChatsAndUsers, _foreignKeysChatsAndUsers, _indicesChatsAndUsers);
        final TableInfo _existingChatsAndUsers = TableInfo.read(_db, "CHATS_AND_USERS");
        if (! _infoChatsAndUsers.equals(_existingChatsAndUsers)) {
          throw new IllegalStateException("Migration didn't properly handle CHATS_AND_USERS(com.jalranex.droidtranslator.data.datasource.local.entity.ChatsUsersEntity).\n"
                  + " Expected:\n" + _infoChatsAndUsers + "\n"
                  + " Found:\n" + _existingChatsAndUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsPhonesEmails = new HashMap<String, TableInfo.Column>(5);
        _columnsPhonesEmails.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsPhonesEmails.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0));
        _columnsPhonesEmails.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        _columnsPhonesEmails.put("value_type", new TableInfo.Column("value_type", "TEXT", true, 0));
        _columnsPhonesEmails.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhonesEmails = new HashSet<TableInfo.ForeignKey>(1);
        // Expects PHONES_EMAILS.user_id to point at USERS.user_id, deleting with cascade and doing
        // nothing on update.
        _foreignKeysPhonesEmails.add(new TableInfo.ForeignKey("USERS", "CASCADE", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("user_id")));
        final HashSet<TableInfo.Index> _indicesPhonesEmails = new HashSet<TableInfo.Index>(1);
        _indicesPhonesEmails.add(new TableInfo.Index("index_PHONES_EMAILS_user_id_value", true, Arrays.asList("user_id", "value")));
        final TableInfo _infoPhonesEmails = new TableInfo("PHONES_EMAILS", _columnsPhonesEmails, _foreignKeysPhonesEmails, _indicesPhonesEmails);
        final TableInfo _existingPhonesEmails = TableInfo.read(_db, "PHONES_EMAILS");
        if (! _infoPhonesEmails.equals(_existingPhonesEmails)) {
          throw new IllegalStateException("Migration didn't properly handle PHONES_EMAILS(com.jalranex.droidtranslator.data.datasource.local.entity.PhonesEmailsEntity).\n"
                  + " Expected:\n" + _infoPhonesEmails + "\n"
                  + " Found:\n" + _existingPhonesEmails);
        }
        final HashMap<String, TableInfo.Column> _columnsYougiverProfile = new HashMap<String, TableInfo.Column>(6);
        _columnsYougiverProfile.put("account_id", new TableInfo.Column("account_id", "TEXT", true, 1));
        _columnsYougiverProfile.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsYougiverProfile.put("country", new TableInfo.Column("country", "TEXT", true, 0));
        _columnsYougiverProfile.put("city", new TableInfo.Column("city", "TEXT", true, 0));
        _columnsYougiverProfile.put("address", new TableInfo.Column("address", "TEXT", true, 0));
        _columnsYougiverProfile.put("phone", new TableInfo.Column("phone", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysYougiverProfile = new HashSet<TableInfo.ForeignKey>(1);
        // The local column account_id maps to a differently named referenced column,
        // USERS.user_id. The two lists are matched by position.
        _foreignKeysYougiverProfile.add(new TableInfo.ForeignKey("USERS", "CASCADE", "NO ACTION", Arrays.asList("account_id"), Arrays.asList("user_id")));
        final HashSet<TableInfo.Index> _indicesYougiverProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoYougiverProfile = new TableInfo("YOUGIVER_PROFILE", _columnsYougiverProfile, _foreignKeysYougiverProfile, _indicesYougiverProfile);
        final TableInfo _existingYougiverProfile = TableInfo.read(_db, "YOUGIVER_PROFILE");
        if (! _infoYougiverProfile.equals(_existingYougiverProfile)) {
          throw new IllegalStateException("Migration didn't properly handle YOUGIVER_PROFILE(com.jalranex.droidtranslator.data.datasource.local.entity.YougiverProfileEntity).\n"
                  + " Expected:\n" + _infoYougiverProfile + "\n"
                  + " Found:\n" + _existingYougiverProfile);
        }
      }
    }, "7bd4c41da4c2359674a601430bac1e4e", "1ac69aa98a5ef6e96671f64bfaf2485f");
    // The open helper is registered as the callback, so the SQLite layer calls its create, upgrade
    // and open hooks. configuration.name is the database file name.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    // The factory supplied in the configuration chooses the concrete SQLite helper. This method
    // only passes it the assembled configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are notified only for the tables listed here. A new entity table must be added to
    // this list, or queries watching it will not refresh.
    return new InvalidationTracker(this, "USERS","MESSAGES","CHAT_ROOMS","MISSED_CALLS","CHATS_AND_USERS","PHONES_EMAILS","YOUGIVER_PROFILE");
  }

  /**
   * Child tables are emptied while foreign-key checks are deferred (or off before Lollipop), so
   * the order of the DELETEs does not matter.
   */
  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the database configuration allows main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Deferring foreign-key checks is used only on Lollipop and later. Older releases instead
    // switch enforcement off around the whole transaction.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Set inside the transaction, because the deferral applies only to the current
        // transaction. Foreign-key violations are then checked at commit, when every table is
        // already empty.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `USERS`");
      _db.execSQL("DELETE FROM `MESSAGES`");
      _db.execSQL("DELETE FROM `CHAT_ROOMS`");
      _db.execSQL("DELETE FROM `MISSED_CALLS`");
      _db.execSQL("DELETE FROM `CHATS_AND_USERS`");
      _db.execSQL("DELETE FROM `PHONES_EMAILS`");
      _db.execSQL("DELETE FROM `YOUGIVER_PROFILE`");
      // Only marks the transaction for commit. If any DELETE throws, this line is skipped and
      // endTransaction rolls every table back.
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits or rolls back. It runs in finally so that no transaction is left
      // open when an exception escapes.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Restores enforcement for this connection once the transaction has ended. On newer
        // releases it was never changed, so this step is skipped.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction. If the caller still holds an outer transaction, the
      // file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Uses double-checked locking: a lock-free read for the common case, then a second null check
  // under the lock on this, so concurrent first calls build only one MissedCallDaoImpl.
  @Override
  public ContactDao contactDao() {
    if (userDao != null) {
      return userDao;
    } else {
      synchronized(this) {
        if(userDao == null) {
          userDao = new MissedCallDaoImpl(this);
        }
        return userDao;
      }
    }
  }

  // Returns the shared ChatDao2 stored in messageDao, creating it on first call with the same
  // double-checked locking.
  @Override
  public ChatDao chatDao() {
    if (messageDao != null) {
      return messageDao;
    } else {
      synchronized(this) {
        if(messageDao == null) {
          messageDao = new ChatDao2(this);
        }
        return messageDao;
      }
    }
  }

  // Returns the shared MessageDao2 stored in chatRoomDao, creating it on first call with the same
  // double-checked locking.
  @Override
  public MessageDao messageDao() {
    if (chatRoomDao != null) {
      return chatRoomDao;
    } else {
      synchronized(this) {
        if(chatRoomDao == null) {
          chatRoomDao = new MessageDao2(this);
        }
        return chatRoomDao;
      }
    }
  }

  // Returns the shared UserDaoImpl stored in chatsUsersDao, creating it on first call with the
  // same double-checked locking.
  @Override
  public UserDao userDao() {
    if (chatsUsersDao != null) {
      return chatsUsersDao;
    } else {
      synchronized(this) {
        if(chatsUsersDao == null) {
          chatsUsersDao = new UserDaoImpl(this);
        }
        return chatsUsersDao;
      }
    }
  }

  // Returns the shared YouGiverProfileDaoImpl stored in phonesEmailsDao, creating it on first call
  // with the same double-checked locking.
  @Override
  public AttachmentDao attachmentDao() {
    if (phonesEmailsDao != null) {
      return phonesEmailsDao;
    } else {
      synchronized(this) {
        if(phonesEmailsDao == null) {
          phonesEmailsDao = new YouGiverProfileDaoImpl(this);
        }
        return phonesEmailsDao;
      }
    }
  }

  // Returns the shared ChatRoomDaoImpl stored in missedCallsDao, creating it on first call with
  // the same double-checked locking.
  @Override
  public TranslationDao translationDao() {
    if (missedCallsDao != null) {
      return missedCallsDao;
    } else {
      synchronized(this) {
        if(missedCallsDao == null) {
          missedCallsDao = new ChatRoomDaoImpl(this);
        }
        return missedCallsDao;
      }
    }
  }
}
