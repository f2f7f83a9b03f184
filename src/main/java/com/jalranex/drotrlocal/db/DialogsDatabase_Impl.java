/*
 * Implements DialogsDatabase on Room's open-helper machinery. createOpenHelper wraps a version-1
 * delegate in a RoomOpenHelper and hands it to the configured SQLite helper factory. The delegate
 * builds the five tables, their indices and the identity-hash row. Each time a connection opens,
 * it switches on foreign keys and starts change tracking, and it checks the live schema against a
 * hand-built expected schema. clearAllTables empties every table in one transaction without
 * tripping foreign-key checks, then checkpoints and compacts the file. Each DAO accessor builds
 * its implementation once and caches it in a volatile field.
 */
package com.jalranex.drotrlocal.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.jalranex.drotrlocal.db.dao.MessageDaoImpl;
import com.jalranex.drotrlocal.db.dao.RoomDaoImpl;
import com.jalranex.drotrlocal.db.dao.TranslationDao;
import com.jalranex.drotrlocal.db.dao.TranslationDaoImpl;
import com.jalranex.drotrlocal.db.dao.UserDao;
import com.jalranex.drotrlocal.db.dao.UserDaoImpl;
import com.jalranex.drotrlocal.db.dao.UserInRoomDao;
import com.jalranex.drotrlocal.db.dao.UserInRoomDaoImpl;
import com.jalranex.drotrlocal.db.dao.RoomDao;
import com.jalranex.drotrlocal.db.dao.MessageDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class DialogsDatabase_Impl extends DialogsDatabase {
  /**
   * Each DAO field starts null and is set at most once by its accessor, under the lock on this.
   * Volatile makes the accessor's unlocked first read see a fully constructed instance.
   */
  private volatile UserDao _userDao;

  private volatile UserInRoomDao _userInRoomDao;

  private volatile RoomDao _roomDao;

  private volatile MessageDao _messageDao;

  private volatile TranslationDao _translationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets schema version 1. An existing file at a lower version goes through
    // migration, and validateMigration then checks the result.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_name` TEXT, `lang` TEXT, `is_owner` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users_in_rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `room_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`room_id`) REFERENCES `rooms`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Unlike the tables, the indices carry no IF NOT EXISTS, so this method expects none of
        // them to exist yet.
        _db.execSQL("CREATE  INDEX `index_users_in_rooms_room_id` ON `users_in_rooms` (`room_id`)");
        _db.execSQL("CREATE  INDEX `index_users_in_rooms_user_id` ON `users_in_rooms` (`user_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creation_date` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `room_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `msg_original` TEXT, `date` INTEGER NOT NULL, FOREIGN KEY(`room_id`) REFERENCES `rooms`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE  INDEX `index_messages_room_id` ON `messages` (`room_id`)");
        _db.execSQL("CREATE  INDEX `index_messages_user_id` ON `messages` (`user_id`)");
        // No foreign keys are declared here, so message_id and user_id are not checked against
        // other tables. Adding one means updating the empty set expected for translations in
        // validateMigration as well.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `translations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `translated_text` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row with id 42. The hash written here must equal the
        // first string passed to RoomOpenHelper below, or the two will not match.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fa19705ffaf0897d7f0365bbc5624dd2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        _db.execSQL("DROP TABLE IF EXISTS `users_in_rooms`");
        _db.execSQL("DROP TABLE IF EXISTS `rooms`");
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
        _db.execSQL("DROP TABLE IF EXISTS `translations`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Skipped entirely when mCallbacks is null. Otherwise each entry is cast to
        // RoomDatabase.Callback and given the database in list order.
        if (DialogsDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DialogsDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) DialogsDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        DialogsDatabase_Impl.this.mDatabase = _db;
        // SQLite keeps foreign-key enforcement off per connection by default, so it is switched on
        // at every open, before internalInitInvalidationTracker(_db) and before the mCallbacks
        // entries get onOpen(_db).
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Starts change tracking on this connection for the five tables listed in
        // createInvalidationTracker, so observers can be told when those tables are written.
        DialogsDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (DialogsDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DialogsDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) DialogsDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      // Rebuilds the schema the entities expect and compares it with what the open database
      // reports. The first table that differs throws, and the message shows both versions. Any
      // change to a CREATE statement in createAllTables must be mirrored here.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(4);
        // TableInfo.Column takes the name, the declared type, a not-null flag and the primary-key
        // position. id has position 1, the first and only key column, and 0 marks a column outside
        // the key. user_name and lang get false because their CREATE clauses omit NOT NULL.
        _columnsUsers.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUsers.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0));
        _columnsUsers.put("lang", new TableInfo.Column("lang", "TEXT", false, 0));
        _columnsUsers.put("is_owner", new TableInfo.Column("is_owner", "INTEGER", true, 0));
        // The empty sets mean the live users table must have no foreign keys and no indices. If
        // either were added there, the comparison below would throw.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final TableInfo _existingUsers = TableInfo.read(_db, "users");
        // Columns, foreign keys and indices are compared together, so a mismatch in any one of
        // them fails the whole table.
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle users(com.jalranex.drotrlocal.db.entity.User).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        final HashMap<String, TableInfo.Column> _columnsUsersInRooms = new HashMap<String, TableInfo.Column>(3);
        _columnsUsersInRooms.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUsersInRooms.put("room_id", new TableInfo.Column("room_id", "INTEGER", true, 0));
        _columnsUsersInRooms.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        // Because this is a set, the two keys match whatever order the CREATE statement lists them
        // in. users_in_rooms lists users first and messages lists rooms first, and both compare
        // equal.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsersInRooms = new HashSet<TableInfo.ForeignKey>(2);
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns. Both actions are NO ACTION, as in the CREATE
        // clause.
        _foreignKeysUsersInRooms.add(new TableInfo.ForeignKey("users", "NO ACTION", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        _foreignKeysUsersInRooms.add(new TableInfo.ForeignKey("rooms", "NO ACTION", "NO ACTION", Arrays.asList("room_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesUsersInRooms = new HashSet<TableInfo.Index>(2);
        // Index names must match those created in createAllTables exactly, since the names are part of the
        // comparison.
        _indicesUsersInRooms.add(new TableInfo.Index("index_users_in_rooms_room_id", false, Arrays.asList("room_id")));
        // false marks the index as non-unique, which matches the plain CREATE INDEX. A UNIQUE
        // index would need true here.
        _indicesUsersInRooms.add(new TableInfo.Index("index_users_in_rooms_user_id", false, Arrays.asList("user_id")));
        final TableInfo _infoUsersInRooms = new TableInfo("users_in_rooms", _columnsUsersInRooms, _foreignKeysUsersInRooms, _indicesUsersInRooms);
        final TableInfo _existingUsersInRooms = TableInfo.read(_db, "users_in_rooms");
        if (! _infoUsersInRooms.equals(_existingUsersInRooms)) {
          throw new IllegalStateException("Migration didn't properly handle users_in_rooms(com.jalranex.drotrlocal.db.entity.UserInRoom).\n"
                  + " Expected:\n" + _infoUsersInRooms + "\n"
                  + " Found:\n" + _existingUsersInRooms);
        }
        final HashMap<String, TableInfo.Column> _columnsRooms = new HashMap<String, TableInfo.Column>(2);
        _columnsRooms.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRooms.put("creation_date", new TableInfo.Column("creation_date", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRooms = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRooms = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRooms = new TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms);
        final TableInfo _existingRooms = TableInfo.read(_db, "rooms");
        if (! _infoRooms.equals(_existingRooms)) {
          throw new IllegalStateException("Migration didn't properly handle rooms(com.jalranex.drotrlocal.db.entity.Room).\n"
                  + " Expected:\n" + _infoRooms + "\n"
                  + " Found:\n" + _existingRooms);
        }
        // date and both id columns are declared NOT NULL, so they carry true. msg_original is
        // nullable TEXT and carries false.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(5);
        _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMessages.put("room_id", new TableInfo.Column("room_id", "INTEGER", true, 0));
        _columnsMessages.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsMessages.put("msg_original", new TableInfo.Column("msg_original", "TEXT", false, 0));
        _columnsMessages.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMessages.add(new TableInfo.ForeignKey("rooms", "NO ACTION", "NO ACTION", Arrays.asList("room_id"), Arrays.asList("id")));
        _foreignKeysMessages.add(new TableInfo.ForeignKey("users", "NO ACTION", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(2);
        _indicesMessages.add(new TableInfo.Index("index_messages_room_id", false, Arrays.asList("room_id")));
        _indicesMessages.add(new TableInfo.Index("index_messages_user_id", false, Arrays.asList("user_id")));
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (! _infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(com.jalranex.drotrlocal.db.entity.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        // Unlike messages, translations expects no indices, so neither message_id nor user_id may
        // be indexed in the live table.
        final HashMap<String, TableInfo.Column> _columnsTranslations = new HashMap<String, TableInfo.Column>(4);
        _columnsTranslations.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTranslations.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 0));
        _columnsTranslations.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsTranslations.put("translated_text", new TableInfo.Column("translated_text", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranslations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranslations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTranslations = new TableInfo("translations", _columnsTranslations, _foreignKeysTranslations, _indicesTranslations);
        final TableInfo _existingTranslations = TableInfo.read(_db, "translations");
        if (! _infoTranslations.equals(_existingTranslations)) {
          throw new IllegalStateException("Migration didn't properly handle translations(com.jalranex.drotrlocal.db.entity.Translation).\n"
                  + " Expected:\n" + _infoTranslations + "\n"
                  + " Found:\n" + _existingTranslations);
        }
      }
    }, "fa19705ffaf0897d7f0365bbc5624dd2", "1e8f8def87b47dd99cf0d1b111fded43");
    // Passing _openCallback means the helper's create, upgrade and open events for this file reach
    // the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the same five table names used in createAllTables and validateMigration. A new table has to be added in all three
    // places.
    return new InvalidationTracker(this, "users","users_in_rooms","rooms","messages","translations");
  }

  /**
   * Removes rows only. The table definitions, the indices and room_master_table are left in place.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From API 21 on, foreign-key checks are deferred until commit. Below that, enforcement is
    // switched off around the whole transaction.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      // SQLite ignores a change to foreign_keys while a transaction is open, so it must be
      // switched off before beginTransaction.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `users`");
      _db.execSQL("DELETE FROM `users_in_rooms`");
      _db.execSQL("DELETE FROM `rooms`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `translations`");
      super.setTransactionSuccessful();
    } finally {
      // This runs even if a DELETE throws. If setTransactionSuccessful was not reached, the work
      // rolls back and no table is left partly cleared.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller held an outer transaction,
      // endTransaction above leaves it active and the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * The fast path reads the volatile field without locking. On a miss it locks this and checks
   * again, so two threads racing on first use both get the one UserDaoImpl built by whichever
   * entered the block first.
   */
  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDaoImpl(this);
        }
        return _userDao;
      }
    }
  }

  /**
   * Builds UserInRoomDaoImpl at most once, with the same double check as userDao.
   */
  @Override
  public UserInRoomDao userInRoomDao() {
    if (_userInRoomDao != null) {
      return _userInRoomDao;
    } else {
      synchronized(this) {
        if(_userInRoomDao == null) {
          _userInRoomDao = new UserInRoomDaoImpl(this);
        }
        return _userInRoomDao;
      }
    }
  }

  /**
   * Builds RoomDaoImpl at most once, with the same double check as userDao.
   */
  @Override
  public RoomDao roomDao() {
    if (_roomDao != null) {
      return _roomDao;
    } else {
      synchronized(this) {
        if(_roomDao == null) {
          _roomDao = new RoomDaoImpl(this);
        }
        return _roomDao;
      }
    }
  }

  /**
   * Builds MessageDaoImpl at most once, with the same double check as userDao.
   */
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDaoImpl(this);
        }
        return _messageDao;
      }
    }
  }

  /**
   * Builds TranslationDaoImpl at most once, with the same double check as userDao.
   */
  @Override
  public TranslationDao translationDao() {
    if (_translationDao != null) {
      return _translationDao;
    } else {
      synchronized(this) {
        if(_translationDao == null) {
          _translationDao = new TranslationDaoImpl(this);
        }
        return _translationDao;
      }
    }
  }
}
