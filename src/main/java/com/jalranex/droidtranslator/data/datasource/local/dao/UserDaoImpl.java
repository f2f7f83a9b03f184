/*
 * Stores and reads users and their phone and email entries through Room: USERS rows map to
 * Conversation objects, PHONES_EMAILS rows map to Participant2 objects, and UserWithPhones pairs
 * one user with its entries. The constructor builds each insert adapter, update adapter and shared
 * statement once against the given RoomDatabase. Each write method acquires its statement, binds
 * arguments by position, runs it inside a transaction and releases it afterwards. Each multi-user
 * read first turns USERS rows into results, attaching an empty list per user_id, and then fills
 * those lists through loadPhonesEmails before marking its transaction successful. The three save
 * methods run the superclass's logic inside a transaction of their own.
 */
package com.jalranex.droidtranslator.data.datasource.local.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.jalranex.droidtranslator.data.datasource.local.entity.MiniUser;
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithPhones;
import com.jalranex.droidtranslator.data.datasource.local.entity2.Conversation;
import com.jalranex.droidtranslator.data.datasource.local.entity2.Participant2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Keeps one adapter or shared statement per kind of write, so repeated calls reuse the same SQL
 * objects; every write method pairs each acquire with a release in a finally block.
 */
public class UserDaoImpl extends UserDao {
    /**
     * Source of every transaction and cursor in this class; the adapters and statements are built
     * against this same instance, so their writes join whatever transaction is open on it.
     */
    private final RoomDatabase database;

    /**
     * Writes a whole Conversation as one USERS row with INSERT OR REPLACE; insertConversation is
     * its only caller here.
     */
    private final EntityInsertionAdapter<Conversation> userInsertAdapter;

    private final EntityInsertionAdapter<Conversation> userInsertIgnoreAdapter;

    /**
     * Writes Participant2 objects into PHONES_EMAILS with INSERT OR REPLACE; insertParticipants is
     * its only caller here.
     */
    private final EntityInsertionAdapter<Participant2> phoneEmailInsertAdapter;

    private final EntityDeletionOrUpdateAdapter<Conversation> userDeleteAdapter;

    /**
     * Rewrites all 20 USERS columns of the row whose user_id equals the Conversation's user id;
     * updateConversation runs it.
     */
    private final EntityDeletionOrUpdateAdapter<Conversation> userUpdateAdapter;

    /**
     * Rewrites all five columns of the PHONES_EMAILS row whose _id matches the Participant2's id;
     * deleteParticipants runs it, so that method changes rows instead of removing them.
     */
    private final EntityDeletionOrUpdateAdapter<Participant2> phoneEmailUpdateAdapter;

    private final SharedSQLiteStatement deleteNonOwnerUserNotInGroupsStatement;

    /**
     * Removes the non-owner users of one account that are in state 0 and have no group chat entry;
     * countUsers runs it and returns how many rows went.
     */
    private final SharedSQLiteStatement deleteByAccountStatement;

    private final SharedSQLiteStatement deleteUserStatement;

    /**
     * Changes translation_enabled for one user within one account; updateUserFlag runs it.
     */
    private final SharedSQLiteStatement translationEnabledStatement;

    /**
     * Changes call_translation_enabled for one user within one account; updateByPeerUser runs it.
     */
    private final SharedSQLiteStatement callTranslationEnabledStatement;

    /**
     * Changes the integer state column for one user within one account; updateUserRank runs it.
     */
    private final SharedSQLiteStatement stateStatement;

    /**
     * Changes the text status column for one user within one account; updateUserRole runs it.
     */
    private final SharedSQLiteStatement statusStatement;

    /**
     * Changes three flag columns in a single UPDATE, so they always change together;
     * updateUserFlags runs it.
     */
    private final SharedSQLiteStatement notificationsFilesCallsStatement;

    /**
     * Changes is_service by user id alone, so a user stored under several accounts is changed in
     * all of them; updateUserEnabled runs it.
     */
    private final SharedSQLiteStatement isServiceStatement;

    private final SharedSQLiteStatement deletePhonesEmailsStatement;

    private final SharedSQLiteStatement deletePhonesStatement;

    private final SharedSQLiteStatement deleteEmailsStatement;

    /**
     * Removes a user row when that user has no group chat entry, whatever its owner flag or state;
     * getUserLevel runs it.
     */
    private final SharedSQLiteStatement deleteUserIfNotInGroupsStatement;

    /**
     * Each bind method below maps Java fields to numbered placeholders in its createQuery string,
     * so adding, removing or moving a column means changing both the SQL and the bind positions
     * together, or values land in the wrong columns.
     */
    public UserDaoImpl(final RoomDatabase database) {
        this.database = database;
        // Placeholder n takes the nth column named in the INSERT column list, 20 in all, from
        // user_id at 1 to is_owner at 20.
        this.userInsertAdapter = new EntityInsertionAdapter<Conversation>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Conversation entity) {
                // Each nullable reference field gets an explicit bindNull branch so that a missing
                // value is stored as SQL NULL.
                if (entity.getUserId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getUserId());
                }
                if (entity.getFullName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getFullName());
                }
                if (entity.getPrimaryLanguage() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getPrimaryLanguage());
                }
                if (entity.getBirthday() == null) {
                    statement.bindNull(4);
                } else {
                    // Birthday is a boxed Long, so a missing birthday is stored as NULL instead of
                    // 0; the readers below map NULL back to null.
                    statement.bindLong(4, entity.getBirthday());
                }
                if (entity.getContent() == null) {
                    statement.bindNull(5);
                } else {
                    // Content is stored as a blob, byte for byte as the getter returns it.
                    statement.bindBlob(5, entity.getContent());
                }
                // This position and state at 10 have no null branch; both are bound straight
                // through bindLong as numbers.
                statement.bindLong(6, entity.getAvatarLastUpdateTime());
                if (entity.getGender() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getGender());
                }
                if (entity.getStatus() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getStatus());
                }
                if (entity.getAccountId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getAccountId());
                }
                statement.bindLong(10, entity.getState());
                if (entity.getCountry() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getCountry());
                }
                if (entity.getAbout() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getAbout());
                }
                if (entity.getOs() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getOs());
                }
                // SQLite has no boolean type, so each of the seven flags from 14 to 20 is stored
                // as 1 for true and 0 for false; the readers turn any nonzero value back into
                // true.
                final int _tmp = entity.isTranslationEnabled() ? 1 : 0;
                statement.bindLong(14, _tmp);
                final int _tmp_1 = entity.isCallTranslationEnabled() ? 1 : 0;
                statement.bindLong(15, _tmp_1);
                final int _tmp_2 = entity.isNotificationsEnabled() ? 1 : 0;
                statement.bindLong(16, _tmp_2);
                final int _tmp_3 = entity.isFilesEnabled() ? 1 : 0;
                statement.bindLong(17, _tmp_3);
                final int _tmp_4 = entity.isCallsEnabled() ? 1 : 0;
                statement.bindLong(18, _tmp_4);
                final int _tmp_5 = entity.isService() ? 1 : 0;
                statement.bindLong(19, _tmp_5);
                final int _tmp_6 = entity.isOwner() ? 1 : 0;
                statement.bindLong(20, _tmp_6);
            }

            @Override
            public String createQuery() {
                // With OR REPLACE, a new row that clashes with a stored row on a unique or primary
                // key deletes the stored row first, so saving a user id that is already present
                // overwrites all 20 columns when user_id is such a key.
                return "INSERT OR REPLACE INTO `USERS`(`user_id`,`full_name`,`primary_language`,`birthday`,`content`,`avatar_last_update_time`,`gender`,`status`,`account_id`,`state`,`country`,`about`,`os`,`translation_enabled`,`call_translation_enabled`,`notifications_enabled`,`files_enabled`,`calls_enabled`,`is_service`,`is_owner`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.userInsertIgnoreAdapter = new EntityInsertionAdapter<Conversation>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Conversation entity) {
                if (entity.getUserId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getUserId());
                }
                if (entity.getFullName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getFullName());
                }
                if (entity.getPrimaryLanguage() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getPrimaryLanguage());
                }
                if (entity.getBirthday() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getBirthday());
                }
                if (entity.getContent() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindBlob(5, entity.getContent());
                }
                statement.bindLong(6, entity.getAvatarLastUpdateTime());
                if (entity.getGender() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getGender());
                }
                if (entity.getStatus() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getStatus());
                }
                if (entity.getAccountId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getAccountId());
                }
                statement.bindLong(10, entity.getState());
                if (entity.getCountry() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getCountry());
                }
                if (entity.getAbout() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getAbout());
                }
                if (entity.getOs() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getOs());
                }
                final int _tmp = entity.isTranslationEnabled() ? 1 : 0;
                statement.bindLong(14, _tmp);
                final int _tmp_1 = entity.isCallTranslationEnabled() ? 1 : 0;
                statement.bindLong(15, _tmp_1);
                final int _tmp_2 = entity.isNotificationsEnabled() ? 1 : 0;
                statement.bindLong(16, _tmp_2);
                final int _tmp_3 = entity.isFilesEnabled() ? 1 : 0;
                statement.bindLong(17, _tmp_3);
                final int _tmp_4 = entity.isCallsEnabled() ? 1 : 0;
                statement.bindLong(18, _tmp_4);
                final int _tmp_5 = entity.isService() ? 1 : 0;
                statement.bindLong(19, _tmp_5);
                final int _tmp_6 = entity.isOwner() ? 1 : 0;
                statement.bindLong(20, _tmp_6);
            }

            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `USERS`(`user_id`,`full_name`,`primary_language`,`birthday`,`content`,`avatar_last_update_time`,`gender`,`status`,`account_id`,`state`,`country`,`about`,`os`,`translation_enabled`,`call_translation_enabled`,`notifications_enabled`,`files_enabled`,`calls_enabled`,`is_service`,`is_owner`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds the five PHONES_EMAILS columns with _id first; the id is a plain number, so it has
        // no null branch.
        this.phoneEmailInsertAdapter = new EntityInsertionAdapter<Participant2>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Participant2 entity) {
                // An id of 0 reaches SQLite as 0 and becomes NULL there through the nullif in the
                // INSERT.
                statement.bindLong(1, entity.getId());
                if (entity.getUserId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getUserId());
                }
                if (entity.getValue() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getValue());
                }
                if (entity.getValueType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getValueType());
                }
                if (entity.getType() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getType());
                }
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL; when _id is an integer primary key,
                // SQLite then chooses a fresh row id, so each new Participant2 left at 0 gets its
                // own row while a nonzero id replaces the row holding it.
                return "INSERT OR REPLACE INTO `PHONES_EMAILS`(`_id`,`user_id`,`value`,`value_type`,`type`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        this.userDeleteAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Conversation entity) {
                if (entity.getUserId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getUserId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `USERS` WHERE `user_id` = ?";
            }
        };
        // Binds the 20 SET values in the same order as the insert adapter, then the user id again
        // at position 21 for the WHERE clause.
        this.userUpdateAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Conversation entity) {
                if (entity.getUserId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getUserId());
                }
                if (entity.getFullName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getFullName());
                }
                if (entity.getPrimaryLanguage() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getPrimaryLanguage());
                }
                if (entity.getBirthday() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getBirthday());
                }
                if (entity.getContent() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindBlob(5, entity.getContent());
                }
                statement.bindLong(6, entity.getAvatarLastUpdateTime());
                if (entity.getGender() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getGender());
                }
                if (entity.getStatus() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getStatus());
                }
                if (entity.getAccountId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getAccountId());
                }
                statement.bindLong(10, entity.getState());
                if (entity.getCountry() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.getCountry());
                }
                if (entity.getAbout() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getAbout());
                }
                if (entity.getOs() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getOs());
                }
                final int _tmp = entity.isTranslationEnabled() ? 1 : 0;
                statement.bindLong(14, _tmp);
                final int _tmp_1 = entity.isCallTranslationEnabled() ? 1 : 0;
                statement.bindLong(15, _tmp_1);
                final int _tmp_2 = entity.isNotificationsEnabled() ? 1 : 0;
                statement.bindLong(16, _tmp_2);
                final int _tmp_3 = entity.isFilesEnabled() ? 1 : 0;
                statement.bindLong(17, _tmp_3);
                final int _tmp_4 = entity.isCallsEnabled() ? 1 : 0;
                statement.bindLong(18, _tmp_4);
                final int _tmp_5 = entity.isService() ? 1 : 0;
                statement.bindLong(19, _tmp_5);
                final int _tmp_6 = entity.isOwner() ? 1 : 0;
                statement.bindLong(20, _tmp_6);
                // Position 21 is the WHERE key; since it comes from the same getter as position 1,
                // this update never moves a row to a different user id.
                if (entity.getUserId() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.getUserId());
                }
            }

            @Override
            public String createQuery() {
                // With OR ABORT, a constraint failure undoes this statement's changes and throws;
                // updateConversation then leaves its transaction unmarked, so nothing it did is
                // committed.
                return "UPDATE OR ABORT `USERS` SET `user_id` = ?,`full_name` = ?,`primary_language` = ?,`birthday` = ?,`content` = ?,`avatar_last_update_time` = ?,`gender` = ?,`status` = ?,`account_id` = ?,`state` = ?,`country` = ?,`about` = ?,`os` = ?,`translation_enabled` = ?,`call_translation_enabled` = ?,`notifications_enabled` = ?,`files_enabled` = ?,`calls_enabled` = ?,`is_service` = ?,`is_owner` = ? WHERE `user_id` = ?";
            }
        };
        // Same layout as the user update: five SET values, then the id again at position 6 as the
        // WHERE key.
        this.phoneEmailUpdateAdapter = new EntityDeletionOrUpdateAdapter<Participant2>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Participant2 entity) {
                statement.bindLong(1, entity.getId());
                if (entity.getUserId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getUserId());
                }
                if (entity.getValue() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getValue());
                }
                if (entity.getValueType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getValueType());
                }
                if (entity.getType() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getType());
                }
                // The WHERE key; a participant whose id is 0 only matches a row actually stored
                // with _id 0, and otherwise changes nothing.
                statement.bindLong(6, entity.getId());
            }

            @Override
            public String createQuery() {
                // Rows are matched by _id alone, so this update can move an entry to another
                // user_id or switch its value_type.
                return "UPDATE OR ABORT `PHONES_EMAILS` SET `_id` = ?,`user_id` = ?,`value` = ?,`value_type` = ?,`type` = ? WHERE `_id` = ?";
            }
        };
        this.deleteNonOwnerUserNotInGroupsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM users WHERE (user_id = ? AND state = '0' )AND is_owner = '0' AND ? NOT IN (SELECT user_id FROM chats_and_users WHERE user_id = ? AND peer_id LIKE 'group_%')";
            }
        };
        this.deleteByAccountStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The correlated subquery lists the group chat entries of the outer row's user,
                // and NOT IN keeps users that have any. In LIKE, _ matches any one character and
                // matching ignores ASCII case, so 'group_%' matches any peer_id that starts with
                // group followed by at least one more character.
                return "DELETE FROM users WHERE (account_id = ? AND state = '0' AND is_owner = '0') AND user_id NOT IN (SELECT user_id FROM chats_and_users WHERE user_id = users.user_id AND peer_id LIKE 'group_%')";
            }
        };
        this.deleteUserStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM users WHERE user_id = ? AND is_owner = '0'";
            }
        };
        this.translationEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Matching on both user_id and account_id means the same user stored under another
                // account keeps its old value.
                return "UPDATE users SET translation_enabled = ? WHERE (user_id = ? AND account_id = ?)";
            }
        };
        this.callTranslationEnabledStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Same WHERE pair as the translation flag, so the two flags are set independently
                // per user and account.
                return "UPDATE users SET call_translation_enabled = ? WHERE (user_id = ? AND account_id = ?)";
            }
        };
        this.stateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The new state is the first placeholder; the readers in this class filter on
                // states 0, 1 and 2.
                return "UPDATE users SET state = ? WHERE user_id = ? AND account_id = ?";
            }
        };
        this.statusStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // A null status stores SQL NULL, which clears the column instead of leaving it
                // unchanged.
                return "UPDATE users SET status = ? WHERE user_id = ? AND account_id = ?";
            }
        };
        this.notificationsFilesCallsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholders 1 to 3 take the flags in the order notifications, files, calls; 4
                // and 5 select the row.
                return "UPDATE users SET notifications_enabled = ?, files_enabled = ?, calls_enabled = ? WHERE (user_id = ? AND account_id = ?)";
            }
        };
        this.isServiceStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No account condition: every row carrying this user_id is changed.
                return "UPDATE users SET is_service = ? WHERE user_id = ?";
            }
        };
        this.deletePhonesEmailsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM phones_emails WHERE user_id = ?";
            }
        };
        this.deletePhonesStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM phones_emails WHERE user_id = ? AND value_type = 'phone'";
            }
        };
        this.deleteEmailsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM phones_emails WHERE user_id = ? AND value_type = 'email'";
            }
        };
        this.deleteUserIfNotInGroupsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholder 1 picks the row, 3 collects that user's group chat entries and 2 is
                // tested against them, so the row is removed only when no such entry exists.
                // Unlike the account-wide delete, owner flag and state are not checked here.
                return "DELETE FROM users WHERE user_id = ? AND ? NOT IN (SELECT user_id FROM chats_and_users WHERE user_id = ? AND peer_id LIKE 'group_%')";
            }
        };
    }

    /**
     * Inserts or replaces one USERS row and returns the row id SQLite reports for it. The insert
     * gets its own transaction, which nests inside one the caller may already hold.
     */
    @Override
    public long insertConversation(final Conversation conversation) {
        database.beginTransaction();
        try {
            final long _result = userInsertAdapter.insertAndReturnId(conversation);
            // Marking success is what lets endTransaction commit; an exception from the insert
            // skips this line and the finally block rolls the insert back.
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts the participants one by one in list order inside a single transaction, so an
     * exception part way through leaves none of them written; an empty list writes nothing and
     * still commits.
     */
    @Override
    public void insertParticipants(final List<Participant2> participants) {
        database.beginTransaction();
        try {
            phoneEmailInsertAdapter.insert(participants);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the number of USERS rows the update changed: 1 for a stored user id, 0 when no row
     * has the conversation's user id.
     */
    @Override
    public int updateConversation(final Conversation conversation) {
        database.beginTransaction();
        try {
            int _total = 0;
            // handle runs the single UPDATE and yields its changed-row count, which becomes the
            // return value.
            _total += userUpdateAdapter.handle(conversation);
            database.setTransactionSuccessful();
            return _total;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes each participant's current fields back to the PHONES_EMAILS row with the same _id,
     * one UPDATE per element inside one transaction. No row is removed here, and the total count
     * from handleMultiple is not returned to the caller.
     */
    @Override
    public void deleteParticipants(final List<Participant2> participants) {
        database.beginTransaction();
        try {
            phoneEmailUpdateAdapter.handleMultiple(participants);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Wraps the superclass's saveUser in a transaction, so all writes it makes through this
     * database commit together or, if it throws, are rolled back together before the exception
     * reaches the caller.
     */
    @Override
    public long saveUser(final UserWithPhones user) {
        database.beginTransaction();
        try {
            // UserDaoImpl.super runs the UserDao body directly; a plain saveUser call here would
            // re-enter this override and never return.
            final long _result = UserDaoImpl.super.saveUser(user);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same wrapping as saveUser: whatever writes the superclass performs for the user and its
     * participants commit as one unit, and its return value is passed through unchanged.
     */
    @Override
    public long saveUserAndParticipants(final UserWithPhones userWithParticipants) {
        database.beginTransaction();
        try {
            // Calls the superclass body, not this override, to avoid endless recursion; an
            // exception from it leaves the transaction unmarked.
            final long _result = UserDaoImpl.super.saveUserAndParticipants(userWithParticipants);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Transaction wrapper around the superclass's saveFullUser; its int result is returned as is,
     * and a failure rolls back every write it made.
     */
    @Override
    public int saveFullUser(final UserWithPhones userWithPhones) {
        database.beginTransaction();
        try {
            final int _result = UserDaoImpl.super.saveFullUser(userWithPhones);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes the users of an account that have state '0', is_owner '0' and no group chat entry,
     * and returns how many rows went. For example, four such users of which one has a group chat
     * entry give 3.
     */
    @Override
    public int countUsers(final String accountId) {
        // The shared statement is taken before the transaction begins and handed back in the
        // finally block after it ends, so it is released even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteByAccountStatement.acquire();
        database.beginTransaction();
        try {
            int _argIndex = 1;
            // A null account id binds NULL, and account_id = NULL is never true in SQL, so nothing
            // is deleted and 0 is returned.
            if (accountId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, accountId);
            }
            // executeUpdateDelete returns the number of rows the DELETE removed.
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deleteByAccountStatement.release(_stmt);
        }
    }

    /**
     * Sets translation_enabled to 1 or 0 on the row matching both ids and returns the changed-row
     * count; 0 means that user and account pair is not stored.
     */
    @Override
    public int updateUserFlag(final String userId, final String accountId, final boolean flag) {
        final SupportSQLiteStatement _stmt = translationEnabledStatement.acquire();
        database.beginTransaction();
        try {
            // true is bound as 1 and false as 0, the same encoding the insert adapters use.
            final int _tmp = flag ? 1 : 0;
            _stmt.bindLong(1, _tmp);
            int _argIndex = 2;
            // Binding NULL for a missing user id makes the WHERE clause false for every row, so
            // the result is 0.
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            // The account id fills placeholder 3, after the flag at 1 and the user id at 2.
            _argIndex = 3;
            if (accountId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, accountId);
            }
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            translationEnabledStatement.release(_stmt);
        }
    }

    /**
     * Sets call_translation_enabled on the row with user_id = peerId and account_id = _id,
     * returning how many rows changed.
     */
    @Override
    public int updateByPeerUser(final String peerId, final String _id, final boolean translationEnabled) {
        final SupportSQLiteStatement _stmt = callTranslationEnabledStatement.acquire();
        database.beginTransaction();
        try {
            // Same 1 or 0 encoding as the other flags, read back by deleteByPeerUser.
            final int _tmp = translationEnabled ? 1 : 0;
            _stmt.bindLong(1, _tmp);
            int _argIndex = 2;
            if (peerId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, peerId);
            }
            _argIndex = 3;
            if (_id == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _id);
            }
            // 0 when the pair is absent or either id is null; 1 for one stored row.
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            callTranslationEnabledStatement.release(_stmt);
        }
    }

    /**
     * Stores a new state for one user of one account and returns the changed-row count;
     * getConversationsOf, getConversationsByPeer and getConversationsByUser filter on this value.
     */
    @Override
    public int updateUserRank(final String userId, final String accountId, final int state) {
        final SupportSQLiteStatement _stmt = stateStatement.acquire();
        database.beginTransaction();
        try {
            // The int is widened to long for bindLong, so negative and large values are stored
            // exactly.
            _stmt.bindLong(1, (long) state);
            int _argIndex = 2;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            _argIndex = 3;
            if (accountId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, accountId);
            }
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            stateStatement.release(_stmt);
        }
    }

    /**
     * Writes the status text for one user of one account and returns the number of rows changed.
     */
    @Override
    public int updateUserRole(final String userId, final String accountId, final String status) {
        final SupportSQLiteStatement _stmt = statusStatement.acquire();
        database.beginTransaction();
        try {
            int _argIndex = 1;
            // Status is placeholder 1 because the SET part of the SQL comes before the WHERE part.
            if (status == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, status);
            }
            _argIndex = 2;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            _argIndex = 3;
            if (accountId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, accountId);
            }
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            statusStatement.release(_stmt);
        }
    }

    /**
     * Sets notifications, files and calls flags together in one UPDATE for one user of one account
     * and returns the changed-row count.
     */
    @Override
    public int updateUserFlags(final String userId, final String accountId,
                               final boolean notifications, final boolean files, final boolean calls) {
        final SupportSQLiteStatement _stmt = notificationsFilesCallsStatement.acquire();
        database.beginTransaction();
        try {
            final int _tmp = notifications ? 1 : 0;
            _stmt.bindLong(1, _tmp);
            final int _tmp_1 = files ? 1 : 0;
            _stmt.bindLong(2, _tmp_1);
            final int _tmp_2 = calls ? 1 : 0;
            _stmt.bindLong(3, _tmp_2);
            // The two keys follow the three flag values, at placeholders 4 and 5.
            int _argIndex = 4;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            _argIndex = 5;
            if (accountId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, accountId);
            }
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            notificationsFilesCallsStatement.release(_stmt);
        }
    }

    /**
     * Sets is_service on every row with this user id, whatever its account, and returns how many
     * rows changed; isPeerActive and getAllPeerIds read this column.
     */
    @Override
    public int updateUserEnabled(final String userId, final boolean isService) {
        final SupportSQLiteStatement _stmt = isServiceStatement.acquire();
        database.beginTransaction();
        try {
            final int _tmp = isService ? 1 : 0;
            _stmt.bindLong(1, _tmp);
            int _argIndex = 2;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            isServiceStatement.release(_stmt);
        }
    }

    /**
     * Deletes the user row when that user has no group chat entry and returns the number of rows
     * deleted; it is 0 when the user has such an entry or is not stored.
     */
    @Override
    public int getUserLevel(final String userId) {
        final SupportSQLiteStatement _stmt = deleteUserIfNotInGroupsStatement.acquire();
        database.beginTransaction();
        try {
            // The same user id fills all three placeholders
            int _argIndex = 1;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            _argIndex = 2;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            _argIndex = 3;
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            // With a null id every comparison in the DELETE is unknown, so no row is removed and
            // the result is 0.
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deleteUserIfNotInGroupsStatement.release(_stmt);
        }
    }

    /**
     * Reads call_translation_enabled for user_id = peerId and account_id = _id, returning 1 or 0
     * as stored, or 0 when no row matches; nothing is deleted.
     */
    @Override
    public int deleteByPeerUser(final String peerId, final String _id) {
        // Query objects come from a shared pool; 2 is the placeholder count, and release in the
        // finally block returns this one to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT call_translation_enabled FROM users WHERE user_id = ? AND account_id = ?", 2);
        int _argIndex = 1;
        if (peerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, peerId);
        }
        _argIndex = 2;
        if (_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, _id);
        }
        // A single SELECT needs no transaction, unlike the writes above.
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            // Only the first row is read; with no row the method returns 0, which looks the same
            // as a stored false.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads translation_enabled for one user of one account and returns it as stored, 1 or 0, with
     * 0 when the pair is absent; no rows are counted.
     */
    @Override
    public int countByPeerAndUser(final String peerId, final String _id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT translation_enabled FROM users WHERE user_id = ? AND account_id = ?", 2);
        int _argIndex = 1;
        // peerId fills the user_id condition and _id the account_id condition, as in
        // deleteByPeerUser.
        if (peerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, peerId);
        }
        _argIndex = 2;
        if (_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, _id);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            // The flag comes back as a raw int, so callers compare it with 0 rather than getting a
            // boolean.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the state of the first row with this user id, in any account, or 0 when none exists,
     * so an absent user and a user in state 0 return the same value.
     */
    @Override
    public int getPeerUnread(final String peerId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT state FROM users WHERE user_id = ?", 1);
        int _argIndex = 1;
        if (peerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, peerId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            // Without an ORDER BY, the first row of a user stored under several accounts is
            // whichever SQLite returns first.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the full name of the first row with this user id, or null both when no row exists
     * and when the stored name is NULL.
     */
    @Override
    public String getPeerTitle(final String peerId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT full_name FROM users WHERE user_id = ?", 1);
        int _argIndex = 1;
        if (peerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, peerId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final String _result;
            // getString is used for the only selected column, full_name, at index 0.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Builds a MiniUser from user id, primary language, country and gender of the first matching
     * row, or returns null when the user id is not stored.
     */
    @Override
    public MiniUser getUserInfo(final String userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT user_id, primary_language, country, gender FROM users WHERE user_id = ?", 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            // Positions are looked up by column name, so reordering the SELECT list is harmless; a
            // name missing from the result makes getColumnIndexOrThrow throw
            // IllegalArgumentException.
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfPrimaryLanguage = _cursor.getColumnIndexOrThrow("primary_language");
            final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final MiniUser miniUser;
            if (_cursor.moveToFirst()) {
                final String userId2 = _cursor.getString(_cursorIndexOfUserId);
                final String primaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                final String country = _cursor.getString(_cursorIndexOfCountry);
                final String gender = _cursor.getString(_cursorIndexOfGender);
                // The constructor takes gender second and primary language third, not the SELECT
                // order, so keep the arguments matched by name when editing.
                miniUser = new MiniUser(userId2, gender, primaryLanguage, country);
            } else {
                miniUser = null;
            }
            return miniUser;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reports whether is_service is nonzero on the first row for this user id; a stored 1 gives
     * true, 0 gives false, and a missing row also gives false.
     */
    @Override
    public boolean isPeerActive(final String peerId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT is_service FROM users WHERE user_id = ?", 1);
        int _argIndex = 1;
        if (peerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, peerId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final boolean _result;
            if (_cursor.moveToFirst()) {
                final int _tmp;
                _tmp = _cursor.getInt(0);
                // Any nonzero value counts as set, the same rule the list readers apply.
                _result = _tmp != 0;
            } else {
                _result = false;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns avatar_last_update_time of the first row for this user id, or 0 when there is none.
     */
    @Override
    public long getLastActive(final String peerId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT avatar_last_update_time FROM users WHERE user_id = ?", 1);
        int _argIndex = 1;
        if (peerId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, peerId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                // Read as a long, so the full stored value comes back without narrowing.
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads every USERS row with its phones and emails. The user query and the PHONES_EMAILS query
     * run inside one transaction, so both read the database in the same state.
     */
    @Override
    public List<UserWithPhones> getAllConversations() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users ", 0);
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                // Maps each user id to the list that will hold its phone and email rows; the lists
                // start empty and are filled after the loop.
                final ArrayMap<String, ArrayList<Participant2>> _mapParticipants = new ArrayMap<>();
                // Column positions are resolved once before the loop, not on every row.
                final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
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
                // getCount only sets the initial capacity; the loop adds exactly one entry per
                // cursor row, including rows that map to a null user.
                final List<UserWithPhones> _result = new ArrayList<>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final Conversation _item;
                    // A Conversation is built unless all 20 columns are NULL; only then is the
                    // user left null. A row whose user_id is NULL but which holds any other value
                    // still yields a Conversation.
                    if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfFullName) && _cursor.isNull(_cursorIndexOfPrimaryLanguage) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfAvatarLastUpdateTime) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfAbout) && _cursor.isNull(_cursorIndexOfOs) && _cursor.isNull(_cursorIndexOfTranslationEnabled) && _cursor.isNull(_cursorIndexOfCallTranslationEnabled) && _cursor.isNull(_cursorIndexOfNotificationsEnabled) && _cursor.isNull(_cursorIndexOfFilesEnabled) && _cursor.isNull(_cursorIndexOfCallsEnabled) && _cursor.isNull(_cursorIndexOfIsService) && _cursor.isNull(_cursorIndexOfIsOwner))) {
                        _item = new Conversation();
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpFullName;
                        _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                        _item.setFullName(_tmpFullName);
                        final String _tmpPrimaryLanguage;
                        _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                        _item.setPrimaryLanguage(_tmpPrimaryLanguage);
                        final Long _tmpBirthday;
                        // Birthday keeps NULL as null through the isNull check; the other numeric
                        // columns below are read with getInt or getLong without one.
                        if (_cursor.isNull(_cursorIndexOfBirthday)) {
                            _tmpBirthday = null;
                        } else {
                            _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
                        }
                        _item.setBirthday(_tmpBirthday);
                        final byte[] _tmpContent;
                        // The blob is handed to the Conversation as the array the cursor returns.
                        _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _item.setContent(_tmpContent);
                        final long _tmpAvatarLastUpdateTime;
                        _tmpAvatarLastUpdateTime = _cursor.getLong(_cursorIndexOfAvatarLastUpdateTime);
                        _item.setAvatarLastUpdateTime(_tmpAvatarLastUpdateTime);
                        final String _tmpGender;
                        _tmpGender = _cursor.getString(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final String _tmpAccountId;
                        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                        _item.setAccountId(_tmpAccountId);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        _item.setState(_tmpState);
                        final String _tmpCountry;
                        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        _item.setCountry(_tmpCountry);
                        final String _tmpAbout;
                        _tmpAbout = _cursor.getString(_cursorIndexOfAbout);
                        _item.setAbout(_tmpAbout);
                        final String _tmpOs;
                        _tmpOs = _cursor.getString(_cursorIndexOfOs);
                        _item.setOs(_tmpOs);
                        final boolean _tmpTranslationEnabled;
                        final int _tmp;
                        // Any nonzero integer becomes true, so a stored 2 reads as true just like
                        // 1.
                        _tmp = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                        _tmpTranslationEnabled = _tmp != 0;
                        _item.setTranslationEnabled(_tmpTranslationEnabled);
                        final boolean _tmpCallTranslationEnabled;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfCallTranslationEnabled);
                        _tmpCallTranslationEnabled = _tmp_1 != 0;
                        _item.setCallTranslationEnabled(_tmpCallTranslationEnabled);
                        final boolean _tmpNotificationsEnabled;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfNotificationsEnabled);
                        _tmpNotificationsEnabled = _tmp_2 != 0;
                        _item.setNotificationsEnabled(_tmpNotificationsEnabled);
                        final boolean _tmpFilesEnabled;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfFilesEnabled);
                        _tmpFilesEnabled = _tmp_3 != 0;
                        _item.setFilesEnabled(_tmpFilesEnabled);
                        final boolean _tmpCallsEnabled;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfCallsEnabled);
                        _tmpCallsEnabled = _tmp_4 != 0;
                        _item.setCallsEnabled(_tmpCallsEnabled);
                        final boolean _tmpIsService;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsService);
                        _tmpIsService = _tmp_5 != 0;
                        _item.setService(_tmpIsService);
                        final boolean _tmpIsOwner;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfIsOwner);
                        _tmpIsOwner = _tmp_6 != 0;
                        _item.setOwner(_tmpIsOwner);
                    } else {
                        _item = null;
                    }
                    // Every row yields one UserWithPhones, even when its user is null, so the
                    // result size equals the row count.
                    final UserWithPhones _item_1 = new UserWithPhones();
                    // Rows with a NULL user_id get no phones list attached, since there is no key
                    // to look their entries up by.
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                        // Rows sharing a user id share one list object, so each such entry ends up
                        // with the same phones and emails.
                        ArrayList<Participant2> _tmpRelation = _mapParticipants.get(_tmpKey);
                        if (_tmpRelation == null) {
                            _tmpRelation = new ArrayList<>();
                            _mapParticipants.put(_tmpKey, _tmpRelation);
                        }
                        // The list is attached while still empty; loadPhonesEmails later adds to
                        // this same object, so the entry fills in without being visited again.
                        _item_1.setPhonesEmails(_tmpRelation);
                    }
                    _item_1.setUser(_item);
                    _result.add(_item_1);
                }
                // Must run inside the transaction and before it is marked successful, so the
                // phones and emails are read from the same state as the users.
                loadPhonesEmails(_mapParticipants);
                database.setTransactionSuccessful();
                return _result;
            } finally {
                // Cursor and pooled query are released even if mapping throws; the outer finally
                // then ends the transaction without success.
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the user id of every row with is_service = 1, one entry per matching row, in the
     * order SQLite returns them.
     */
    @Override
    public List<String> getAllPeerIds() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT user_id FROM users WHERE is_service = 1", 0);
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                final List<String> _result = new ArrayList<>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final String _item;
                    // Column 0 is user_id, the only selected column.
                    _item = _cursor.getString(0);
                    _result.add(_item);
                }
                // The transaction only wraps a read, so committing it changes nothing in the
                // database.
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Loads users whose id appears in peerIds, each with phones and emails. peerIds must not be
     * null, since its size is read first. Without an ORDER BY, results follow SQLite's row order
     * rather than the order of peerIds, and ids with no stored row are simply absent.
     */
    @Override
    public List<UserWithPhones> getConversationsByIds(final List<String> peerIds) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM users WHERE user_id IN(");
        final int _inputSize = peerIds.size();
        // One ? per id: for three ids the clause becomes IN(?,?,?) and the query is acquired with
        // three arguments.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Ids are bound from 1 upward in list order, matching the placeholders just appended; a
        // null id binds NULL, which IN never matches.
        for (final String userId : peerIds) {
            if(userId == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, userId);
            }
            _argIndex ++;
        }
        // The SQL and its bindings are prepared before the transaction opens; only the reads
        // happen inside it.
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                final ArrayMap<String, ArrayList<Participant2>> _mapParticipants = new ArrayMap<>();
                final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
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

                // Capacity is taken from the row count; a duplicate id in peerIds does not produce
                // a duplicate result, since IN tests membership.
                final List<UserWithPhones> _result = new ArrayList<>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final Conversation _item;
                    // The same all-columns-NULL test as in getAllConversations decides between a
                    // Conversation and a null user.
                    if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfFullName) && _cursor.isNull(_cursorIndexOfPrimaryLanguage) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfAvatarLastUpdateTime) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfAbout) && _cursor.isNull(_cursorIndexOfOs) && _cursor.isNull(_cursorIndexOfTranslationEnabled) && _cursor.isNull(_cursorIndexOfCallTranslationEnabled) && _cursor.isNull(_cursorIndexOfNotificationsEnabled) && _cursor.isNull(_cursorIndexOfFilesEnabled) && _cursor.isNull(_cursorIndexOfCallsEnabled) && _cursor.isNull(_cursorIndexOfIsService) && _cursor.isNull(_cursorIndexOfIsOwner))) {
                        _item = new Conversation();
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpFullName;
                        _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                        _item.setFullName(_tmpFullName);
                        final String _tmpPrimaryLanguage;
                        _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                        _item.setPrimaryLanguage(_tmpPrimaryLanguage);
                        final Long _tmpBirthday;
                        if (_cursor.isNull(_cursorIndexOfBirthday)) {
                            _tmpBirthday = null;
                        } else {
                            _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
                        }
                        _item.setBirthday(_tmpBirthday);
                        final byte[] _tmpContent;
                        _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _item.setContent(_tmpContent);
                        final long _tmpAvatarLastUpdateTime;
                        _tmpAvatarLastUpdateTime = _cursor.getLong(_cursorIndexOfAvatarLastUpdateTime);
                        _item.setAvatarLastUpdateTime(_tmpAvatarLastUpdateTime);
                        final String _tmpGender;
                        _tmpGender = _cursor.getString(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final String _tmpAccountId;
                        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                        _item.setAccountId(_tmpAccountId);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        // State is read as a plain int, the value the update and filter statements
                        // compare.
                        _item.setState(_tmpState);
                        final String _tmpCountry;
                        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        _item.setCountry(_tmpCountry);
                        final String _tmpAbout;
                        _tmpAbout = _cursor.getString(_cursorIndexOfAbout);
                        _item.setAbout(_tmpAbout);
                        final String _tmpOs;
                        _tmpOs = _cursor.getString(_cursorIndexOfOs);
                        _item.setOs(_tmpOs);
                        final boolean _tmpTranslationEnabled;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                        _tmpTranslationEnabled = _tmp != 0;
                        _item.setTranslationEnabled(_tmpTranslationEnabled);
                        final boolean _tmpCallTranslationEnabled;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfCallTranslationEnabled);
                        _tmpCallTranslationEnabled = _tmp_1 != 0;
                        _item.setCallTranslationEnabled(_tmpCallTranslationEnabled);
                        final boolean _tmpNotificationsEnabled;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfNotificationsEnabled);
                        _tmpNotificationsEnabled = _tmp_2 != 0;
                        _item.setNotificationsEnabled(_tmpNotificationsEnabled);
                        final boolean _tmpFilesEnabled;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfFilesEnabled);
                        _tmpFilesEnabled = _tmp_3 != 0;
                        _item.setFilesEnabled(_tmpFilesEnabled);
                        final boolean _tmpCallsEnabled;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfCallsEnabled);
                        _tmpCallsEnabled = _tmp_4 != 0;
                        _item.setCallsEnabled(_tmpCallsEnabled);
                        final boolean _tmpIsService;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsService);
                        _tmpIsService = _tmp_5 != 0;
                        _item.setService(_tmpIsService);
                        final boolean _tmpIsOwner;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfIsOwner);
                        _tmpIsOwner = _tmp_6 != 0;
                        _item.setOwner(_tmpIsOwner);
                    } else {
                        _item = null;
                    }
                    final UserWithPhones _item_1 = new UserWithPhones();
                    // A row with a NULL user_id gets no list, so loadPhonesEmails has nothing to
                    // fill for it.
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                        ArrayList<Participant2> _tmpRelation = _mapParticipants.get(_tmpKey);
                        if (_tmpRelation == null) {
                            _tmpRelation = new ArrayList<>();
                            _mapParticipants.put(_tmpKey, _tmpRelation);
                        }
                        // Attached empty here; filled in place once the whole cursor has been
                        // read.
                        _item_1.setPhonesEmails(_tmpRelation);
                    }
                    _item_1.setUser(_item);
                    _result.add(_item_1);
                }
                // Fills each attached list in place; a user with no phone or email rows keeps an
                // empty list.
                loadPhonesEmails(_mapParticipants);
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns users in state 1 whose user_id differs from the given argument, sorted by full name
     * ascending, each with phones and emails. The argument is compared with user_id, not
     * account_id, so users of every account can appear.
     */
    @Override
    public List<UserWithPhones> getConversationsOf(final String accountId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE user_id <> ? AND state = 1 ORDER BY full_name asc", 1);
        int _argIndex = 1;
        // A null argument makes user_id <> NULL unknown for every row, so the result is an empty
        // list.
        if (accountId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, accountId);
        }
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                final ArrayMap<String, ArrayList<Participant2>> _mapParticipants = new ArrayMap<>();
                final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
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
                // One entry per matching row, in full_name order as the cursor returns them.
                final List<UserWithPhones> _result = new ArrayList<>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final Conversation _item;
                    // Rows where every column is NULL yield an entry whose user is null, as in the
                    // other list readers.
                    if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfFullName) && _cursor.isNull(_cursorIndexOfPrimaryLanguage) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfAvatarLastUpdateTime) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfAbout) && _cursor.isNull(_cursorIndexOfOs) && _cursor.isNull(_cursorIndexOfTranslationEnabled) && _cursor.isNull(_cursorIndexOfCallTranslationEnabled) && _cursor.isNull(_cursorIndexOfNotificationsEnabled) && _cursor.isNull(_cursorIndexOfFilesEnabled) && _cursor.isNull(_cursorIndexOfCallsEnabled) && _cursor.isNull(_cursorIndexOfIsService) && _cursor.isNull(_cursorIndexOfIsOwner))) {
                        _item = new Conversation();
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpFullName;
                        _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                        _item.setFullName(_tmpFullName);
                        final String _tmpPrimaryLanguage;
                        _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                        _item.setPrimaryLanguage(_tmpPrimaryLanguage);
                        final Long _tmpBirthday;
                        if (_cursor.isNull(_cursorIndexOfBirthday)) {
                            _tmpBirthday = null;
                        } else {
                            _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
                        }
                        _item.setBirthday(_tmpBirthday);
                        final byte[] _tmpContent;
                        _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _item.setContent(_tmpContent);
                        final long _tmpAvatarLastUpdateTime;
                        _tmpAvatarLastUpdateTime = _cursor.getLong(_cursorIndexOfAvatarLastUpdateTime);
                        _item.setAvatarLastUpdateTime(_tmpAvatarLastUpdateTime);
                        final String _tmpGender;
                        _tmpGender = _cursor.getString(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final String _tmpAccountId;
                        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                        _item.setAccountId(_tmpAccountId);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        _item.setState(_tmpState);
                        final String _tmpCountry;
                        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        _item.setCountry(_tmpCountry);
                        final String _tmpAbout;
                        _tmpAbout = _cursor.getString(_cursorIndexOfAbout);
                        _item.setAbout(_tmpAbout);
                        final String _tmpOs;
                        _tmpOs = _cursor.getString(_cursorIndexOfOs);
                        _item.setOs(_tmpOs);
                        final boolean _tmpTranslationEnabled;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                        _tmpTranslationEnabled = _tmp != 0;
                        _item.setTranslationEnabled(_tmpTranslationEnabled);
                        final boolean _tmpCallTranslationEnabled;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfCallTranslationEnabled);
                        _tmpCallTranslationEnabled = _tmp_1 != 0;
                        _item.setCallTranslationEnabled(_tmpCallTranslationEnabled);
                        final boolean _tmpNotificationsEnabled;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfNotificationsEnabled);
                        _tmpNotificationsEnabled = _tmp_2 != 0;
                        _item.setNotificationsEnabled(_tmpNotificationsEnabled);
                        final boolean _tmpFilesEnabled;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfFilesEnabled);
                        _tmpFilesEnabled = _tmp_3 != 0;
                        _item.setFilesEnabled(_tmpFilesEnabled);
                        final boolean _tmpCallsEnabled;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfCallsEnabled);
                        _tmpCallsEnabled = _tmp_4 != 0;
                        _item.setCallsEnabled(_tmpCallsEnabled);
                        final boolean _tmpIsService;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsService);
                        _tmpIsService = _tmp_5 != 0;
                        _item.setService(_tmpIsService);
                        final boolean _tmpIsOwner;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfIsOwner);
                        _tmpIsOwner = _tmp_6 != 0;
                        _item.setOwner(_tmpIsOwner);
                    } else {
                        _item = null;
                    }
                    final UserWithPhones _item_1 = new UserWithPhones();
                    // The relation key is read from the cursor again rather than from the
                    // Conversation, so it is the stored user_id even when the Conversation is
                    // null.
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                        ArrayList<Participant2> _tmpRelation = _mapParticipants.get(_tmpKey);
                        if (_tmpRelation == null) {
                            _tmpRelation = new ArrayList<>();
                            _mapParticipants.put(_tmpKey, _tmpRelation);
                        }
                        _item_1.setPhonesEmails(_tmpRelation);
                    }
                    _item_1.setUser(_item);
                    _result.add(_item_1);
                }
                // Runs one PHONES_EMAILS query for all collected user ids, split only when there
                // are more than 999 of them.
                loadPhonesEmails(_mapParticipants);
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the SQLite rowid of the first row with this user id, or null when no row exists; the
     * value is a row id, not a count.
     */
    @Override
    public Integer findParticipantCount(final String userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT rowid FROM users WHERE user_id = ?", 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                // A NULL column maps to null rather than 0, matching the boxed Integer return
                // type.
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Loads one user with its phones and emails, or returns null when the id is not stored.
     */
    @Override
    public UserWithPhones getConversationDetail(final String userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE user_id = ? LIMIT 1", 1);
        int _argIndex = 1;
        if (userId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userId);
        }
        // The transaction keeps the user read and the PHONES_EMAILS read consistent, as in the
        // list readers.
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                final ArrayMap<String, ArrayList<Participant2>> _mapParticipants = new ArrayMap<>();
                final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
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
                final UserWithPhones _result;
                // LIMIT 1 means moveToFirst reaches the only possible row.
                if (_cursor.moveToFirst()) {
                    final Conversation _item;
                    if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfFullName) && _cursor.isNull(_cursorIndexOfPrimaryLanguage) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfAvatarLastUpdateTime) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfAbout) && _cursor.isNull(_cursorIndexOfOs) && _cursor.isNull(_cursorIndexOfTranslationEnabled) && _cursor.isNull(_cursorIndexOfCallTranslationEnabled) && _cursor.isNull(_cursorIndexOfNotificationsEnabled) && _cursor.isNull(_cursorIndexOfFilesEnabled) && _cursor.isNull(_cursorIndexOfCallsEnabled) && _cursor.isNull(_cursorIndexOfIsService) && _cursor.isNull(_cursorIndexOfIsOwner))) {
                        _item = new Conversation();
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpFullName;
                        _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                        _item.setFullName(_tmpFullName);
                        final String _tmpPrimaryLanguage;
                        _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                        _item.setPrimaryLanguage(_tmpPrimaryLanguage);
                        final Long _tmpBirthday;
                        if (_cursor.isNull(_cursorIndexOfBirthday)) {
                            _tmpBirthday = null;
                        } else {
                            _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
                        }
                        _item.setBirthday(_tmpBirthday);
                        final byte[] _tmpContent;
                        _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _item.setContent(_tmpContent);
                        final long _tmpAvatarLastUpdateTime;
                        _tmpAvatarLastUpdateTime = _cursor.getLong(_cursorIndexOfAvatarLastUpdateTime);
                        _item.setAvatarLastUpdateTime(_tmpAvatarLastUpdateTime);
                        final String _tmpGender;
                        _tmpGender = _cursor.getString(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final String _tmpAccountId;
                        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                        _item.setAccountId(_tmpAccountId);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        _item.setState(_tmpState);
                        final String _tmpCountry;
                        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        _item.setCountry(_tmpCountry);
                        final String _tmpAbout;
                        _tmpAbout = _cursor.getString(_cursorIndexOfAbout);
                        _item.setAbout(_tmpAbout);
                        final String _tmpOs;
                        _tmpOs = _cursor.getString(_cursorIndexOfOs);
                        _item.setOs(_tmpOs);
                        final boolean _tmpTranslationEnabled;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                        _tmpTranslationEnabled = _tmp != 0;
                        _item.setTranslationEnabled(_tmpTranslationEnabled);
                        final boolean _tmpCallTranslationEnabled;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfCallTranslationEnabled);
                        _tmpCallTranslationEnabled = _tmp_1 != 0;
                        _item.setCallTranslationEnabled(_tmpCallTranslationEnabled);
                        final boolean _tmpNotificationsEnabled;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfNotificationsEnabled);
                        _tmpNotificationsEnabled = _tmp_2 != 0;
                        _item.setNotificationsEnabled(_tmpNotificationsEnabled);
                        final boolean _tmpFilesEnabled;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfFilesEnabled);
                        _tmpFilesEnabled = _tmp_3 != 0;
                        _item.setFilesEnabled(_tmpFilesEnabled);
                        final boolean _tmpCallsEnabled;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfCallsEnabled);
                        _tmpCallsEnabled = _tmp_4 != 0;
                        _item.setCallsEnabled(_tmpCallsEnabled);
                        final boolean _tmpIsService;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsService);
                        _tmpIsService = _tmp_5 != 0;
                        _item.setService(_tmpIsService);
                        final boolean _tmpIsOwner;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfIsOwner);
                        _tmpIsOwner = _tmp_7 != 0;
                        _item.setOwner(_tmpIsOwner);
                    } else {
                        _item = null;
                    }
                    // The single result is built the same way as each list entry in the multi-row
                    // readers.
                    _result = new UserWithPhones();
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                        ArrayList<Participant2> _tmpRelation = _mapParticipants.get(_tmpKey);
                        if (_tmpRelation == null) {
                            _tmpRelation = new ArrayList<>();
                            _mapParticipants.put(_tmpKey, _tmpRelation);
                        }
                        // Attached empty; loadPhonesEmails fills it before the method returns.
                        _result.setPhonesEmails(_tmpRelation);
                    }
                    _result.setUser(_item);
                } else {
                    // No row: the map stays empty and loadPhonesEmails returns at once without a
                    // query.
                    _result = null;
                }
                loadPhonesEmails(_mapParticipants);
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns users of one account with state '2', sorted by full name, each with phones and
     * emails.
     */
    @Override
    public List<UserWithPhones> getConversationsByPeer(final String accountId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE account_id = ? AND state = '2' ORDER BY full_name", 1);
        int _argIndex = 1;
        // A null account id matches no row, since account_id = NULL is never true, and the list
        // comes back empty.
        if (accountId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, accountId);
        }
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                final ArrayMap<String, ArrayList<Participant2>> _mapParticipants = new ArrayMap<>();
                final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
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
                // One entry per row of the account in state 2.
                final List<UserWithPhones> _result = new ArrayList<>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final Conversation _item;
                    if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfFullName) && _cursor.isNull(_cursorIndexOfPrimaryLanguage) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfAvatarLastUpdateTime) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfAbout) && _cursor.isNull(_cursorIndexOfOs) && _cursor.isNull(_cursorIndexOfTranslationEnabled) && _cursor.isNull(_cursorIndexOfCallTranslationEnabled) && _cursor.isNull(_cursorIndexOfNotificationsEnabled) && _cursor.isNull(_cursorIndexOfFilesEnabled) && _cursor.isNull(_cursorIndexOfCallsEnabled) && _cursor.isNull(_cursorIndexOfIsService) && _cursor.isNull(_cursorIndexOfIsOwner))) {
                        _item = new Conversation();
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpFullName;
                        _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                        _item.setFullName(_tmpFullName);
                        final String _tmpPrimaryLanguage;
                        _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                        _item.setPrimaryLanguage(_tmpPrimaryLanguage);
                        final Long _tmpBirthday;
                        if (_cursor.isNull(_cursorIndexOfBirthday)) {
                            _tmpBirthday = null;
                        } else {
                            _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
                        }
                        _item.setBirthday(_tmpBirthday);
                        final byte[] _tmpContent;
                        _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _item.setContent(_tmpContent);
                        final long _tmpAvatarLastUpdateTime;
                        _tmpAvatarLastUpdateTime = _cursor.getLong(_cursorIndexOfAvatarLastUpdateTime);
                        _item.setAvatarLastUpdateTime(_tmpAvatarLastUpdateTime);
                        final String _tmpGender;
                        _tmpGender = _cursor.getString(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final String _tmpAccountId;
                        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                        _item.setAccountId(_tmpAccountId);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        _item.setState(_tmpState);
                        final String _tmpCountry;
                        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        _item.setCountry(_tmpCountry);
                        final String _tmpAbout;
                        _tmpAbout = _cursor.getString(_cursorIndexOfAbout);
                        _item.setAbout(_tmpAbout);
                        final String _tmpOs;
                        _tmpOs = _cursor.getString(_cursorIndexOfOs);
                        _item.setOs(_tmpOs);
                        final boolean _tmpTranslationEnabled;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                        _tmpTranslationEnabled = _tmp != 0;
                        _item.setTranslationEnabled(_tmpTranslationEnabled);
                        final boolean _tmpCallTranslationEnabled;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfCallTranslationEnabled);
                        _tmpCallTranslationEnabled = _tmp_1 != 0;
                        _item.setCallTranslationEnabled(_tmpCallTranslationEnabled);
                        final boolean _tmpNotificationsEnabled;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfNotificationsEnabled);
                        _tmpNotificationsEnabled = _tmp_2 != 0;
                        _item.setNotificationsEnabled(_tmpNotificationsEnabled);
                        final boolean _tmpFilesEnabled;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfFilesEnabled);
                        _tmpFilesEnabled = _tmp_3 != 0;
                        _item.setFilesEnabled(_tmpFilesEnabled);
                        final boolean _tmpCallsEnabled;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfCallsEnabled);
                        _tmpCallsEnabled = _tmp_4 != 0;
                        _item.setCallsEnabled(_tmpCallsEnabled);
                        final boolean _tmpIsService;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsService);
                        _tmpIsService = _tmp_5 != 0;
                        _item.setService(_tmpIsService);
                        final boolean _tmpIsOwner;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfIsOwner);
                        _tmpIsOwner = _tmp_6 != 0;
                        _item.setOwner(_tmpIsOwner);
                    } else {
                        _item = null;
                    }
                    final UserWithPhones _item_1 = new UserWithPhones();
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                        ArrayList<Participant2> _tmpRelation = _mapParticipants.get(_tmpKey);
                        if (_tmpRelation == null) {
                            _tmpRelation = new ArrayList<>();
                            _mapParticipants.put(_tmpKey, _tmpRelation);
                        }
                        _item_1.setPhonesEmails(_tmpRelation);
                    }
                    _item_1.setUser(_item);
                    _result.add(_item_1);
                }
                // The phone and email lists for every listed user are filled by one query, or
                // several when more than 999 ids were collected.
                loadPhonesEmails(_mapParticipants);
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns users of one account in state '0', leaving out the row whose user_id equals the
     * account id, sorted by full name, each with phones and emails.
     */
    @Override
    public List<UserWithPhones> getConversationsByUser(final String accountId) {
        // The account id is bound twice: placeholder 1 selects the account's rows and placeholder
        // 2 leaves out the account's own user row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE account_id = ? AND user_id <> ? AND state = '0' ORDER BY full_name", 2);
        int _argIndex = 1;
        if (accountId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, accountId);
        }
        _argIndex = 2;
        // Both placeholders take the same value, so a null account id binds NULL twice and the
        // list is empty.
        if (accountId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, accountId);
        }
        database.beginTransaction();
        try {
            final Cursor _cursor = database.query(_statement);
            try {
                final ArrayMap<String, ArrayList<Participant2>> _mapParticipants = new ArrayMap<>();
                final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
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
                // Entries follow the full_name order of the query.
                final List<UserWithPhones> _result = new ArrayList<>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final Conversation _item;
                    if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfFullName) && _cursor.isNull(_cursorIndexOfPrimaryLanguage) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfAvatarLastUpdateTime) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfAbout) && _cursor.isNull(_cursorIndexOfOs) && _cursor.isNull(_cursorIndexOfTranslationEnabled) && _cursor.isNull(_cursorIndexOfCallTranslationEnabled) && _cursor.isNull(_cursorIndexOfNotificationsEnabled) && _cursor.isNull(_cursorIndexOfFilesEnabled) && _cursor.isNull(_cursorIndexOfCallsEnabled) && _cursor.isNull(_cursorIndexOfIsService) && _cursor.isNull(_cursorIndexOfIsOwner))) {
                        _item = new Conversation();
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpFullName;
                        _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                        _item.setFullName(_tmpFullName);
                        final String _tmpPrimaryLanguage;
                        _tmpPrimaryLanguage = _cursor.getString(_cursorIndexOfPrimaryLanguage);
                        _item.setPrimaryLanguage(_tmpPrimaryLanguage);
                        final Long _tmpBirthday;
                        if (_cursor.isNull(_cursorIndexOfBirthday)) {
                            _tmpBirthday = null;
                        } else {
                            _tmpBirthday = _cursor.getLong(_cursorIndexOfBirthday);
                        }
                        _item.setBirthday(_tmpBirthday);
                        final byte[] _tmpContent;
                        _tmpContent = _cursor.getBlob(_cursorIndexOfContent);
                        _item.setContent(_tmpContent);
                        final long _tmpAvatarLastUpdateTime;
                        _tmpAvatarLastUpdateTime = _cursor.getLong(_cursorIndexOfAvatarLastUpdateTime);
                        _item.setAvatarLastUpdateTime(_tmpAvatarLastUpdateTime);
                        final String _tmpGender;
                        _tmpGender = _cursor.getString(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final String _tmpAccountId;
                        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
                        _item.setAccountId(_tmpAccountId);
                        final int _tmpState;
                        _tmpState = _cursor.getInt(_cursorIndexOfState);
                        _item.setState(_tmpState);
                        final String _tmpCountry;
                        _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        _item.setCountry(_tmpCountry);
                        final String _tmpAbout;
                        _tmpAbout = _cursor.getString(_cursorIndexOfAbout);
                        _item.setAbout(_tmpAbout);
                        final String _tmpOs;
                        _tmpOs = _cursor.getString(_cursorIndexOfOs);
                        _item.setOs(_tmpOs);
                        final boolean _tmpTranslationEnabled;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfTranslationEnabled);
                        _tmpTranslationEnabled = _tmp != 0;
                        _item.setTranslationEnabled(_tmpTranslationEnabled);
                        final boolean _tmpCallTranslationEnabled;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfCallTranslationEnabled);
                        _tmpCallTranslationEnabled = _tmp_1 != 0;
                        _item.setCallTranslationEnabled(_tmpCallTranslationEnabled);
                        final boolean _tmpNotificationsEnabled;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfNotificationsEnabled);
                        _tmpNotificationsEnabled = _tmp_2 != 0;
                        _item.setNotificationsEnabled(_tmpNotificationsEnabled);
                        final boolean _tmpFilesEnabled;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfFilesEnabled);
                        _tmpFilesEnabled = _tmp_3 != 0;
                        _item.setFilesEnabled(_tmpFilesEnabled);
                        final boolean _tmpCallsEnabled;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfCallsEnabled);
                        _tmpCallsEnabled = _tmp_4 != 0;
                        _item.setCallsEnabled(_tmpCallsEnabled);
                        final boolean _tmpIsService;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsService);
                        _tmpIsService = _tmp_5 != 0;
                        _item.setService(_tmpIsService);
                        final boolean _tmpIsOwner;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfIsOwner);
                        _tmpIsOwner = _tmp_6 != 0;
                        _item.setOwner(_tmpIsOwner);
                    } else {
                        _item = null;
                    }
                    final UserWithPhones _item_1 = new UserWithPhones();
                    // Keys come only from rows with a non-NULL user_id.
                    if (!_cursor.isNull(_cursorIndexOfUserId)) {
                        final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                        ArrayList<Participant2> _tmpRelation = _mapParticipants.get(_tmpKey);
                        if (_tmpRelation == null) {
                            _tmpRelation = new ArrayList<>();
                            _mapParticipants.put(_tmpKey, _tmpRelation);
                        }
                        _item_1.setPhonesEmails(_tmpRelation);
                    }
                    _item_1.setUser(_item);
                    _result.add(_item_1);
                }
                // Fills the attached lists before the transaction is marked successful.
                loadPhonesEmails(_mapParticipants);
                database.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Appends each PHONES_EMAILS row to the list already stored under its user id in the map;
     * callers see the results through the lists they attached earlier. Existing list contents are
     * kept, so running it twice on the same map would add every row twice.
     */
    private void loadPhonesEmails(final ArrayMap<String, ArrayList<Participant2>> mapParticipants) {
        final Set<String> __mapKeySet = mapParticipants.keySet();
        // No keys means no query at all; getConversationDetail takes this path when the user is
        // absent, as does any list reader whose query found no rows.
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // 999 is SQLite's long-standing default limit on bound parameters per statement, so a
        // larger map is split into slices and each slice queried separately.
        if (mapParticipants.size() > 999) {
            ArrayMap<String, ArrayList<Participant2>> __tmpMap = new ArrayMap<>(999);
            final int __mapKeySetSize = mapParticipants.size();
            int __tmpIndex = 0;
            int __mapIndex = 0;
            // Recursively fetch mapParticipants in slices of size 999
            while (__mapIndex < __mapKeySetSize) {
                // The slice holds the same list objects as the full map, so rows added by the
                // recursive call land in the caller's lists.
                __tmpMap.put(mapParticipants.keyAt(__mapIndex), mapParticipants.valueAt(__mapIndex));
                __tmpIndex++;
                __mapIndex++;
                // Example: 2500 keys give slices of 999 and 999 inside the loop and 502 after it;
                // each recursive call has at most 999 keys and goes straight to the query.
                if (__tmpIndex == 999) {
                    loadPhonesEmails(__tmpMap);
                    // A new map for the next slice; the finished slice's lists stay reachable
                    // through the full map.
                    __tmpMap = new ArrayMap<>(999);
                    __tmpIndex = 0;
                }
            }
            // Sends the last partial slice; when the key count is an exact multiple of 999 the
            // slice is empty and is skipped.
            if (__tmpIndex > 0) {
                loadPhonesEmails(__tmpMap);
            }
            // Every key was already covered slice by slice, so the single query below must not run
            // for the full map.
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `_id`,`user_id`,`value`,`value_type`,`type` FROM `PHONES_EMAILS` WHERE `user_id` IN (");
        final int _inputSize = __mapKeySet.size();
        // One placeholder per key, so the argument count equals the key count, at most 999 on this
        // path.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the key set's iteration order; IN ignores order, so any order works.
        for (final String userId : __mapKeySet) {
            if (userId == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, userId);
            }
            _argIndex ++;
        }
        final Cursor _cursor = database.query(_stmt);
        try {
            // getColumnIndex returns -1 instead of throwing when the column is missing, and then
            // no rows are attached.
            final int _itemKeyIndex = _cursor.getColumnIndex("user_id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
            final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
            final int _cursorIndexOfValueType = _cursor.getColumnIndexOrThrow("value_type");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            while (_cursor.moveToNext()) {
                // A row with a NULL user_id cannot belong to any key and is skipped.
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final String _tmpKey;
                    _tmpKey = _cursor.getString(_itemKeyIndex);
                    final ArrayList<Participant2> _tmpRelation = mapParticipants.get(_tmpKey);
                    // Only rows whose user id is a key in the map are kept; others are dropped
                    // without error.
                    if (_tmpRelation != null) {
                        final Participant2 _item_1;
                        _item_1 = new Participant2();
                        final int _tmpId;
                        // Each matching row becomes a new Participant2 with all five columns
                        // copied, appended to that user's list in cursor order.
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item_1.setId(_tmpId);
                        final String _tmpUserId_1;
                        _tmpUserId_1 = _cursor.getString(_cursorIndexOfUserId);
                        _item_1.setUserId(_tmpUserId_1);
                        final String _tmpValue;
                        _tmpValue = _cursor.getString(_cursorIndexOfValue);
                        _item_1.setValue(_tmpValue);
                        final String _tmpValueType;
                        _tmpValueType = _cursor.getString(_cursorIndexOfValueType);
                        _item_1.setValueType(_tmpValueType);
                        final String _tmpType;
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                        _item_1.setType(_tmpType);
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including the early return when the user_id
            // column is missing.
            _cursor.close();
        }
    }
}
