package com.jalranex.drotrlocal.db;

import android.arch.b.b.f;
import android.arch.b.b.h;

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
  private volatile UserDao _userDao;

  private volatile UserInRoomDao _userInRoomDao;

  private volatile RoomDao _roomDao;

  private volatile MessageDao _messageDao;

  private volatile TranslationDao _translationDao;

  @Override
  protected android.arch.b.a.c b(android.arch.b.b.a_2 configuration) {
    final h _openCallback = new h(configuration, new h.a_2(1) {
      @Override
      public void b(android.arch.b.a.b_2 _db) {
        _db.c("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_name` TEXT, `lang` TEXT, `is_owner` INTEGER NOT NULL)");
        // This table references rooms before rooms is created. SQLite accepts that because foreign
        // keys are checked when rows change, not when tables are created.
        _db.c("CREATE TABLE IF NOT EXISTS `users_in_rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `room_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`room_id`) REFERENCES `rooms`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.c("CREATE  INDEX `index_users_in_rooms_room_id` ON `users_in_rooms` (`room_id`)");
        _db.c("CREATE  INDEX `index_users_in_rooms_user_id` ON `users_in_rooms` (`user_id`)");
        _db.c("CREATE TABLE IF NOT EXISTS `rooms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creation_date` INTEGER NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `room_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `msg_original` TEXT, `date` INTEGER NOT NULL, FOREIGN KEY(`room_id`) REFERENCES `rooms`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`user_id`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.c("CREATE  INDEX `index_messages_room_id` ON `messages` (`room_id`)");
        _db.c("CREATE  INDEX `index_messages_user_id` ON `messages` (`user_id`)");
        // No foreign keys are declared here, so message_id and user_id are not checked against
        // other tables. Adding one means updating the empty set expected for translations in e as
        // well.
        _db.c("CREATE TABLE IF NOT EXISTS `translations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `translated_text` TEXT)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row with id 42. The hash written here must equal the
        // first string passed to h below, or the two will not match.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fa19705ffaf0897d7f0365bbc5624dd2\")");
      }

      @Override
      public void a(android.arch.b.a.b_2 _db) {
        // Only the five entity tables are dropped. room_master_table and its stored hash stay in
        // place.
        _db.c("DROP TABLE IF EXISTS `users`");
        _db.c("DROP TABLE IF EXISTS `users_in_rooms`");
        _db.c("DROP TABLE IF EXISTS `rooms`");
        _db.c("DROP TABLE IF EXISTS `messages`");
        _db.c("DROP TABLE IF EXISTS `translations`");
      }

      @Override
      protected void d(android.arch.b.a.b_2 _db) {
        // Skipped entirely when c_3 is null. Otherwise each entry is cast to f.b_2 and given the
        // database in list order.
        if (DialogsDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = DialogsDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            ((f.b_2) DialogsDatabase_Impl.this.c_3.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void c(android.arch.b.a.b_2 _db) {
        // The field is assigned before any other step, so whatever runs next in this method
        // already sees the open database.
        DialogsDatabase_Impl.this.a = _db;
        // SQLite keeps foreign-key enforcement off per connection by default, so it is switched on
        // at every open, before a(_db) and before the c_3 entries get b(_db).
        _db.c("PRAGMA foreign_keys = ON");
        DialogsDatabase_Impl.this.a(_db);
        if (DialogsDatabase_Impl.this.c_3 != null) {
          for (int _i = 0, _size = DialogsDatabase_Impl.this.c_3.size(); _i < _size; _i++) {
            ((f.b_2) DialogsDatabase_Impl.this.c_3.get(_i)).b(_db);
          }
        }
      }

      // Rebuilds the schema the entities expect and compares it with what the open database
      // reports. The first table that differs throws, and the message shows both versions. Any
      // change to a CREATE statement in b must be mirrored here.
      @Override
      protected void e(android.arch.b.a.b_2 _db) {
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsUsers = new HashMap<String, android.arch.b.b.b.b_2.a_2>(4);
        // The boolean matches NOT NULL and the last number matches primary-key position: id is
        // true and 1, nullable user_name is false and 0, is_owner is true and 0.
        _columnsUsers.put("id", new android.arch.b.b.b.b_2.a_2("id", "INTEGER", true, 1));
        _columnsUsers.put("user_name", new android.arch.b.b.b.b_2.a_2("user_name", "TEXT", false, 0));
        _columnsUsers.put("lang", new android.arch.b.b.b.b_2.a_2("lang", "TEXT", false, 0));
        _columnsUsers.put("is_owner", new android.arch.b.b.b.b_2.a_2("is_owner", "INTEGER", true, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysUsers = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesUsers = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoUsers = new android.arch.b.b.b.b_2("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final android.arch.b.b.b.b_2 _existingUsers = android.arch.b.b.b.b_2.a(_db, "users");
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle users(com.jalranex.drotrlocal.db.entity.User).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsUsersInRooms = new HashMap<String, android.arch.b.b.b.b_2.a_2>(3);
        _columnsUsersInRooms.put("id", new android.arch.b.b.b.b_2.a_2("id", "INTEGER", true, 1));
        _columnsUsersInRooms.put("room_id", new android.arch.b.b.b.b_2.a_2("room_id", "INTEGER", true, 0));
        _columnsUsersInRooms.put("user_id", new android.arch.b.b.b.b_2.a_2("user_id", "INTEGER", true, 0));
        // The foreign keys sit in a HashSet, so their order here does not need to follow the order
        // in the CREATE statement.
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysUsersInRooms = new HashSet<android.arch.b.b.b.b_2.b_3>(2);
        _foreignKeysUsersInRooms.add(new android.arch.b.b.b.b_2.b_3("users", "NO ACTION", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        _foreignKeysUsersInRooms.add(new android.arch.b.b.b.b_2.b_3("rooms", "NO ACTION", "NO ACTION", Arrays.asList("room_id"), Arrays.asList("id")));
        final HashSet<android.arch.b.b.b.b_2.d> _indicesUsersInRooms = new HashSet<android.arch.b.b.b.b_2.d>(2);
        // Index names must match those created in b exactly, since the names are part of the
        // comparison.
        _indicesUsersInRooms.add(new android.arch.b.b.b.b_2.d("index_users_in_rooms_room_id", false, Arrays.asList("room_id")));
        _indicesUsersInRooms.add(new android.arch.b.b.b.b_2.d("index_users_in_rooms_user_id", false, Arrays.asList("user_id")));
        final android.arch.b.b.b.b_2 _infoUsersInRooms = new android.arch.b.b.b.b_2("users_in_rooms", _columnsUsersInRooms, _foreignKeysUsersInRooms, _indicesUsersInRooms);
        final android.arch.b.b.b.b_2 _existingUsersInRooms = android.arch.b.b.b.b_2.a(_db, "users_in_rooms");
        if (! _infoUsersInRooms.equals(_existingUsersInRooms)) {
          throw new IllegalStateException("Migration didn't properly handle users_in_rooms(com.jalranex.drotrlocal.db.entity.UserInRoom).\n"
                  + " Expected:\n" + _infoUsersInRooms + "\n"
                  + " Found:\n" + _existingUsersInRooms);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsRooms = new HashMap<String, android.arch.b.b.b.b_2.a_2>(2);
        _columnsRooms.put("id", new android.arch.b.b.b.b_2.a_2("id", "INTEGER", true, 1));
        _columnsRooms.put("creation_date", new android.arch.b.b.b.b_2.a_2("creation_date", "INTEGER", true, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysRooms = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesRooms = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoRooms = new android.arch.b.b.b.b_2("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms);
        final android.arch.b.b.b.b_2 _existingRooms = android.arch.b.b.b.b_2.a(_db, "rooms");
        if (! _infoRooms.equals(_existingRooms)) {
          throw new IllegalStateException("Migration didn't properly handle rooms(com.jalranex.drotrlocal.db.entity.Room).\n"
                  + " Expected:\n" + _infoRooms + "\n"
                  + " Found:\n" + _existingRooms);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsMessages = new HashMap<String, android.arch.b.b.b.b_2.a_2>(5);
        _columnsMessages.put("id", new android.arch.b.b.b.b_2.a_2("id", "INTEGER", true, 1));
        _columnsMessages.put("room_id", new android.arch.b.b.b.b_2.a_2("room_id", "INTEGER", true, 0));
        _columnsMessages.put("user_id", new android.arch.b.b.b.b_2.a_2("user_id", "INTEGER", true, 0));
        _columnsMessages.put("msg_original", new android.arch.b.b.b.b_2.a_2("msg_original", "TEXT", false, 0));
        _columnsMessages.put("date", new android.arch.b.b.b.b_2.a_2("date", "INTEGER", true, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysMessages = new HashSet<android.arch.b.b.b.b_2.b_3>(2);
        _foreignKeysMessages.add(new android.arch.b.b.b.b_2.b_3("rooms", "NO ACTION", "NO ACTION", Arrays.asList("room_id"), Arrays.asList("id")));
        _foreignKeysMessages.add(new android.arch.b.b.b.b_2.b_3("users", "NO ACTION", "NO ACTION", Arrays.asList("user_id"), Arrays.asList("id")));
        final HashSet<android.arch.b.b.b.b_2.d> _indicesMessages = new HashSet<android.arch.b.b.b.b_2.d>(2);
        _indicesMessages.add(new android.arch.b.b.b.b_2.d("index_messages_room_id", false, Arrays.asList("room_id")));
        _indicesMessages.add(new android.arch.b.b.b.b_2.d("index_messages_user_id", false, Arrays.asList("user_id")));
        final android.arch.b.b.b.b_2 _infoMessages = new android.arch.b.b.b.b_2("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final android.arch.b.b.b.b_2 _existingMessages = android.arch.b.b.b.b_2.a(_db, "messages");
        if (! _infoMessages.equals(_existingMessages)) {
          throw new IllegalStateException("Migration didn't properly handle messages(com.jalranex.drotrlocal.db.entity.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsTranslations = new HashMap<String, android.arch.b.b.b.b_2.a_2>(4);
        _columnsTranslations.put("id", new android.arch.b.b.b.b_2.a_2("id", "INTEGER", true, 1));
        _columnsTranslations.put("message_id", new android.arch.b.b.b.b_2.a_2("message_id", "INTEGER", true, 0));
        _columnsTranslations.put("user_id", new android.arch.b.b.b.b_2.a_2("user_id", "INTEGER", true, 0));
        _columnsTranslations.put("translated_text", new android.arch.b.b.b.b_2.a_2("translated_text", "TEXT", false, 0));
        // Zero foreign keys and zero indices are expected, which matches the bare CREATE statement
        // for translations.
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysTranslations = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesTranslations = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoTranslations = new android.arch.b.b.b.b_2("translations", _columnsTranslations, _foreignKeysTranslations, _indicesTranslations);
        final android.arch.b.b.b.b_2 _existingTranslations = android.arch.b.b.b.b_2.a(_db, "translations");
        if (! _infoTranslations.equals(_existingTranslations)) {
          throw new IllegalStateException("Migration didn't properly handle translations(com.jalranex.drotrlocal.db.entity.Translation).\n"
                  + " Expected:\n" + _infoTranslations + "\n"
                  + " Found:\n" + _existingTranslations);
        }
      }
    }, "fa19705ffaf0897d7f0365bbc5624dd2", "1e8f8def87b47dd99cf0d1b111fded43");
    final android.arch.b.a.c.b_2 _sqliteConfig = android.arch.b.a.c.b_2.a(configuration.b)
        .a(configuration.c)
        .a(_openCallback)
        .a();
    final android.arch.b.a.c _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d c() {
    // Lists the same five table names used in b and e. A new table has to be added in all three
    // places.
    return new android.arch.b.b.d(this, "users","users_in_rooms","rooms","messages","translations");
  }

  /**
   * The volatile field is read without a lock, and the null check is repeated inside synchronized.
   * At most one UserDaoImpl is built per database instance, and later calls skip the lock.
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
   * Same pattern as userDao: at most one UserInRoomDaoImpl is built per database instance.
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
   * Same pattern as userDao: at most one RoomDaoImpl is built per database instance.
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
   * Same pattern as userDao: at most one MessageDaoImpl is built per database instance.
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
   * Same pattern as userDao: at most one TranslationDaoImpl is built per database instance.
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
