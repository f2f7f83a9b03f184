/*
 * Upgrades the app's Room SQLite database one schema version at a time, from 6 to 45, with one
 * Migration per step that addMigrations registers on the builder. Simple steps add columns,
 * indexes or tables, or rewrite values in place. Other steps rebuild a table: they create a TEMP_
 * or _NEW copy, move the rows, drop the old table and rename the copy. Each step depends on the
 * ids and columns left by earlier steps, so rows are re-keyed in stages, from numeric ids to
 * contact ids and then to logins and packet ids. The 43→44 step fills NULLs, merges ACCOUNTS and
 * CONTACTS into USERS, and packs per-type message columns into one content blob through the
 * private helpers.
 */
package com.jalranex.droidtranslator.data.datasource.local.migrations

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.data.codec.CallDurationCodec
import com.jalranex.droidtranslator.data.codec.ContactCodec
import com.jalranex.droidtranslator.data.codec.FileInfoCodec
import com.jalranex.droidtranslator.data.codec.LinkSerializer
import com.jalranex.droidtranslator.data.codec.LocationCodec
import com.jalranex.droidtranslator.data.codec.NotificationCodec
import com.jalranex.droidtranslator.data.codec.StickerSerializer
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase
import com.jalranex.droidtranslator.data.langs.LangsSerializer
import com.jalranex.droidtranslator.util.AppPreferences

/**
 * Holds no mutable state. Each migration is a private val, built once when the object is first
 * loaded, and reaches Room only through addMigrations.
 */
object DatabaseMigrations2 {
    /**
     * Room chains consecutive steps from the version stored on disk to the current one. For
     * example, a database at 40 runs 40→41, 41→42, 42→43, 43→44 and 44→45 in that order. None of
     * the steps listed here starts below 6, so this method gives Room no path from an older
     * version.
     */
    fun addMigrations(roomBuilder: RoomDatabase.Builder<AppRoomDatabase>) {
        roomBuilder.addMigrations(
            migration6To7,
            migration7To8,
            migration8To9,
            migration9To10,
            migration10To11,
            migration11To12,
            migration12To13,
            migration13To14,
            migration14To15,
            migration15To16,
            migration16To17,
            migration17To18,
            migration18To19,
            migration19To20,
            migration20To21,
            migration21To22,
            migration22To23,
            migration23To24,
            migration24To25,
            migration25To26,
            migration26To27,
            migration27To28,
            migration28To29,
            migration29To30,
            migration30To31,
            migration31To32,
            migration32To33,
            migration33To34,
            migration34To35,
            migration35To36,
            migration36To37,
            migration37To38,
            migration38To39,
            migration39To40,
            migration40To41,
            migration41To42,
            migration42To43,
            migration43To44,
            migration44To45
        )
    }

    /**
     * Adds plain, non-unique indexes for lookups by login. The MESSAGES index does not survive
     * 7→8, because that step drops the table.
     */
    private val migration6To7: Migration = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE INDEX aIdx ON ACCOUNTS(SKYPE_LOGIN)")
            db.execSQL("CREATE INDEX cIdx ON CONTACTS(SKYPE_LOGIN, ACCOUNT)")
            db.execSQL("CREATE INDEX mIdx ON MESSAGES(SENDER_LOGIN, RECEIVER_LOGIN)")
        }
    }

    private val migration7To8: Migration = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // A rebuild is needed here because SQLite's add column rejects a default given as an
            // expression in parentheses, such as this strftime(...). In the new table, UPDATE_DATE
            // defaults to the current time in '%Y-%m-%d %H:%M:%f' form.
            db.execSQL("create table MESSAGES_NEW (_id integer primary key autoincrement," +
                    " ROOM text, SENDER_LOGIN text, RECEIVER_LOGIN text, ORIGINAL_TEXT text," +
                    " TRANSLATED_TEXT text, DIRECTION text, CONTACT_DISPLAY_NAME text, DATE text," +
                    " STATE integer default -1, PACKET_ID text, UPDATE_DATE datetime default(strftime('%Y-%m-%d %H:%M:%f', 'NOW')))")

            // _id is left out of the copy, so every row gets a fresh autoincrement id in the order
            // the select returns the rows. UPDATE_DATE takes the time of the migration. STATE
            // keeps its old value, including NULL; only rows inserted later get the default -1.
            db.execSQL("insert into MESSAGES_NEW (ROOM, SENDER_LOGIN, RECEIVER_LOGIN," +
                    " ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, CONTACT_DISPLAY_NAME, DATE, STATE, PACKET_ID) " +
                    "select ROOM, SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, CONTACT_DISPLAY_NAME, DATE, STATE, PACKET_ID from MESSAGES")

            // Dropping the old table also drops mIdx from 6→7, and the renamed table carries no
            // index on the login columns.
            db.execSQL("drop table if exists MESSAGES")
            db.execSQL("alter table MESSAGES_NEW rename to MESSAGES")
        }
    }

    private val migration8To9: Migration = object : Migration(8, 9) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing rows read NULL in all four new columns, since none of them has a default.
            db.execSQL("alter table MESSAGES add column TYPE integer")
            db.execSQL("alter table MESSAGES add column FILE_NAME text")
            db.execSQL("alter table MESSAGES add column FILE_SIZE integer")
            db.execSQL("alter table MESSAGES add column PROGRESS float")
        }
    }

    private val migration9To10: Migration = object : Migration(9, 10) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table MESSAGES add column FILE_PATH text")
        }
    }

    private val migration10To11: Migration = object : Migration(10, 11) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing accounts read 0 in the new column, because it has a constant default.
            db.execSQL("alter table ACCOUNTS add column HIDDEN integer default 0")
        }
    }

    private val migration11To12: Migration = object : Migration(11, 12) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table CONTACTS add column OS text")
        }
    }

    private val migration12To13: Migration = object : Migration(12, 13) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Every contact row is discarded, along with cIdx from 6→7. The new table starts
            // empty.
            db.execSQL("drop table if exists CONTACTS")
            // The unique clause compares SKYPE_LOGIN without regard to case. Inserting 'U1' for an
            // account that already has 'u1' is therefore skipped without an error.
            db.execSQL("create table CONTACTS (_id integer primary key autoincrement," +
                    " DISPLAY_NAME text not null, SKYPE_LOGIN text not null, PHOTO blob, AVATAR_LAST_UPDATED_TIME integer," +
                    " GENDER text, LANGUAGE text, PHONE text, SKYPE text, STATUS text, ACCOUNT text not null," +
                    " STATE integer default 0, TRANS_STATE integer default 1, CALL_TRANS_STATE integer default 1," +
                    " BIRTHDATE text, COUNTRY text, ABOUT text, UPDATE_DATE datetime default(strftime('%Y-%m-%d %H:%M:%f', 'NOW')), OS text," +
                    " EMAIL text, NOTIFICATIONS_DISABLED integer default 1, FILES_DISABLED integer default 1, CALLS_DISABLED integer default 1," +
                    " unique (SKYPE_LOGIN COLLATE NOCASE, ACCOUNT) on conflict ignore)")
        }
    }

    private val migration13To14: Migration = object : Migration(13, 14) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table CONTACTS add column NOTIFICATIONS_DISABLED integer default 1")
            db.execSQL("alter table CONTACTS add column FILES_DISABLED integer default 1")
            db.execSQL("alter table CONTACTS add column CALLS_DISABLED integer default 1")
        }
    }

    private val migration14To15: Migration = object : Migration(14, 15) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // unique (_id) on conflict replace means an insert that reuses an existing _id
            // overwrites that room instead of failing.
            db.execSQL("create table CHAT_ROOMS (_id integer primary key autoincrement," +
                    " ROOM_ID text, OWNER text, TYPE text, NAME text, DESCR text, ACCOUNT text not null, " +
                    "LAST_MSG_ID integer default 0, UNREAD_COUNT integer default 0, " +
                    "unique (_id) on conflict replace)")
            // Group-chat members are keyed by EMAIL without regard to case, and a second insert
            // for the same address is ignored.
            db.execSQL("create table MUC_CONTACTS (_id integer primary key autoincrement," +
                    " EMAIL text not null, GENDER text, DISPLAY_NAME text not null, PHOTO blob, LANGUAGE text," +
                    " unique (EMAIL COLLATE NOCASE) on conflict ignore)")
            // The unique index below cannot be built while PACKET_ID repeats, so all rows except
            // the lowest _id of each PACKET_ID are deleted first. Example: rows 4, 9 and 12 share
            // one packet id, and only row 4 remains. GROUP BY puts all NULL packet ids in a single
            // group, so among those rows too only the lowest _id survives.
            db.execSQL("delete from MESSAGES where _id not in (select min(_id) from MESSAGES group by PACKET_ID)")
            // From here on, an insert with an existing PACKET_ID fails with a constraint error
            // instead of adding a duplicate.
            db.execSQL("create unique index pIdIdx on MESSAGES(PACKET_ID)")
        }
    }

    private val migration15To16: Migration = object : Migration(15, 16) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Runs the same dedupe as 14→15 once more. The index is dropped first, the delete
            // keeps the lowest _id of each PACKET_ID again, and the index is then rebuilt.
            db.execSQL("drop index if exists pIdIdx")
            db.execSQL("delete from MESSAGES where _id not in (select min(_id) from MESSAGES group by PACKET_ID)")
            db.execSQL("create unique index pIdIdx on MESSAGES(PACKET_ID)")
        }
    }

    private val migration16To17: Migration = object : Migration(16, 17) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Removes every contact whose STATE is 0. Rows with a NULL STATE do not match and
            // stay.
            db.execSQL("delete from contacts where STATE = 0")
        }
    }

    private val migration17To18: Migration = object : Migration(17, 18) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table MESSAGES add column EXTENSION text")
            db.execSQL("alter table MESSAGES add column PREVIEW_LINK_IMAGE text")
            db.execSQL("alter table MESSAGES add column PREVIEW_LINK_DESCRIPTION text")
            db.execSQL("alter table MESSAGES add column PREVIEW_LINK_URL text")
            db.execSQL("alter table CONTACTS add column EMAIL text")
            // Empties all five data tables but keeps their schema.
            db.execSQL("delete from accounts")
            db.execSQL("delete from contacts")
            db.execSQL("delete from messages")
            db.execSQL("delete from chat_rooms")
            db.execSQL("delete from muc_contacts")
            // Besides emptying the tables, the step clears stored preferences, marks the user as
            // logged out and sets the old-version flag, using the application context from
            // DROTRApp. The calls run in this order during the upgrade, so setLoggedIn and
            // setOldVersionExists take effect after clearAll.
            AppPreferences.clearAll(DROTRApp.getAppContext())
            AppPreferences.setLoggedIn(DROTRApp.getAppContext(), false)
            AppPreferences.setOldVersionExists(DROTRApp.getAppContext(), true)
        }
    }

    private val migration18To19: Migration = object : Migration(18, 19) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table CONTACTS add column TRANS_STATE integer default 1")
        }
    }

    private val migration19To20: Migration = object : Migration(19, 20) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The rebuilt room table has no LAST_MSG_ID or UNREAD_COUNT columns; 28→29 adds them
            // back.
            db.execSQL("create table CHATS (_id integer primary key autoincrement," +
                    " ROOM_ID text, OWNER text, TYPE text, NAME text, DESCR text, ACCOUNT text not null, " +
                    "unique (_id) on conflict replace)")
            // TYPE is not copied, so every carried-over room has TYPE NULL until the update below.
            // _id is also left out, so the rooms get fresh ids in select order.
            db.execSQL("insert into CHATS (ROOM_ID, OWNER, NAME, DESCR, ACCOUNT) " +
                    "select ROOM_ID, OWNER, NAME, DESCR, ACCOUNT from CHAT_ROOMS")

            db.execSQL("drop table if exists CHAT_ROOMS")
            db.execSQL("alter table CHATS rename to CHAT_ROOMS")

            // New CHAT_ID column, filled further down from the sender and receiver logins.
            db.execSQL("alter table MESSAGES add column CHAT_ID integer")
            // Link table between contacts and rooms. Inserting a (CONTACT_ID, CHAT_ID) pair that
            // already exists is ignored.
            db.execSQL("create table CHATS_AND_CONTACTS (_id integer primary key autoincrement," +
                    " CONTACT_ID integer, CHAT_ID integer, unique (CONTACT_ID, CHAT_ID) on conflict ignore)")

            // This update must run before the ONE_TO_ONE rooms are added below. At this point the
            // table holds only the rooms copied from CHAT_ROOMS, so only those become
            // 'CONFERENCE'.
            db.execSQL("update CHAT_ROOMS set TYPE = 'CONFERENCE'")

            // Group-chat members become ordinary contacts, with their EMAIL stored as SKYPE_LOGIN.
            db.execSQL("insert into CONTACTS (SKYPE_LOGIN, GENDER, DISPLAY_NAME, PHOTO, LANGUAGE) " +
                    "select EMAIL, GENDER, DISPLAY_NAME, PHOTO, LANGUAGE from MUC_CONTACTS")

            // Adds one room for each contact that has a non-empty ACCOUNT and a STATE above 0. The
            // room gets an empty ROOM_ID and the contact's login as OWNER. Contacts with a NULL
            // STATE are left out, because NULL > 0 is not true.
            db.execSQL("insert into CHAT_ROOMS (ROOM_ID, TYPE, OWNER, ACCOUNT) " +
                    "select '', 'ONE_TO_ONE', SKYPE_LOGIN, ACCOUNT from CONTACTS where (ACCOUNT is not null and ACCOUNT != '') and STATE > 0")

            // Links each contact to every room whose OWNER equals the contact's login. That covers
            // the new one-to-one rooms and any conference room with a matching OWNER. Neither
            // column declares a collation, so this comparison is case-sensitive.
            db.execSQL("insert into CHATS_AND_CONTACTS (CONTACT_ID, CHAT_ID) " +
                    "select c._id, r._id from CONTACTS c, CHAT_ROOMS r where r.OWNER = c.SKYPE_LOGIN")

            // Each message gets the room whose OWNER and ACCOUNT match its sender and receiver in
            // either direction. A message from u1 to the account and one from the account to u1
            // therefore land in the same room. The scalar subquery takes the first room when
            // several match and yields NULL when none do.
            db.execSQL("update MESSAGES set CHAT_ID = (select _id from CHAT_ROOMS where " +
                    "(CHAT_ROOMS.OWNER = MESSAGES.SENDER_LOGIN and CHAT_ROOMS.ACCOUNT = MESSAGES.RECEIVER_LOGIN) or " +
                    "(CHAT_ROOMS.OWNER = MESSAGES.RECEIVER_LOGIN and CHAT_ROOMS.ACCOUNT = MESSAGES.SENDER_LOGIN))")

            // Dropped only after its rows have been copied into CONTACTS above.
            db.execSQL("drop table if exists MUC_CONTACTS")

            db.execSQL("alter table MESSAGES add column LONGITUDE real")
            db.execSQL("alter table MESSAGES add column LATITUDE real")
        }
    }

    private val migration20To21: Migration = object : Migration(20, 21) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table MESSAGES add column PREVIEW_LINK_HOST text")
        }
    }

    private val migration21To22: Migration = object : Migration(21, 22) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Rewrites STATE 5 to 3, but only for messages of TYPE 2 or 8. Every other type keeps
            // STATE 5.
            db.execSQL("update MESSAGES set STATE = 3 where (TYPE = 2 and STATE = 5) or (TYPE = 8 and STATE = 5)")
        }
    }

    private val migration22To23: Migration = object : Migration(22, 23) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table MESSAGES add column CALL_DURATION integer default 0")
        }
    }

    private val migration23To24: Migration = object : Migration(23, 24) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table ACCOUNTS add column AVATAR_LAST_UPDATED_TIME integer default 0")
            db.execSQL("alter table CONTACTS add column AVATAR_LAST_UPDATED_TIME integer default 0")
        }
    }

    private val migration24To25: Migration = object : Migration(24, 25) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table CONTACTS add column CALL_TRANS_STATE integer default 1")
        }
    }

    private val migration25To26: Migration = object : Migration(25, 26) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing rows read -1 after this step.
            db.execSQL("alter table MESSAGES add column DISPLAYED integer default -1")
        }
    }

    private val migration26To27: Migration = object : Migration(26, 27) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Marks every existing message as displayed with 1, overwriting the -1 just added.
            // Messages inserted later still default to -1.
            db.execSQL("update MESSAGES set DISPLAYED = 1")
        }
    }

    private val migration27To28: Migration = object : Migration(27, 28) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Keeps only the link with the highest _id for each contact, then deletes every room
            // that no remaining link points to. Example: contact 3 is linked to room 5 by link 10
            // and to room 9 by link 12. Link 12 is kept, and room 5 is deleted unless another
            // contact's kept link names it.
            db.execSQL("delete from chats_and_contacts where _id not in (select max(c._id) from chats_and_contacts c group by c.contact_id)")
            db.execSQL("delete from chat_rooms where _id not in (select cc.chat_id from chats_and_contacts cc)")
        }
    }

    private val migration28To29: Migration = object : Migration(28, 29) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Both counters come back with default 0 and are filled from MESSAGES straight away.
            db.execSQL("alter table CHAT_ROOMS add column LAST_MSG_ID integer default 0")
            db.execSQL("alter table CHAT_ROOMS add column UNREAD_COUNT integer default 0")
            // These two updates must run while MESSAGES.CHAT_ID still holds the old room ids,
            // because further down it is rewritten to contact ids. LAST_MSG_ID takes the _id of
            // the message with the greatest DATE. DATE is text, so the ordering is by string. A
            // room with no messages gets NULL.
            db.execSQL("update CHAT_ROOMS set LAST_MSG_ID = (select m._id from MESSAGES as m where m.CHAT_ID = CHAT_ROOMS._id order by m.DATE desc limit 1)")
            // Counts messages whose DIRECTION is exactly the literal 'incomming' and whose
            // DISPLAYED is not 1. A message with a NULL DISPLAYED is not counted, because NULL !=
            // 1 is not true.
            db.execSQL("update CHAT_ROOMS set UNREAD_COUNT = (select count(m._id) from MESSAGES as m where m.CHAT_ID = CHAT_ROOMS._id and m.DIRECTION = 'incomming' and (m.DISPLAYED != 1))")

            // Same cleanup as 27→28. It leaves each contact with at most one room link before the
            // rooms are re-keyed by contact id below.
            db.execSQL("delete from chats_and_contacts where _id not in (select max(c._id) from chats_and_contacts c group by c.contact_id)")
            db.execSQL("delete from chat_rooms where _id not in (select cc.chat_id from chats_and_contacts cc)")
            // _id is a plain integer primary key without autoincrement, because each room receives
            // its contact's id rather than a generated one. When an _id repeats, the later insert
            // replaces the earlier row.
            db.execSQL("create table TEMP_ROOMS (_id integer primary key," +
                    " ROOM_ID text, OWNER text, TYPE text, NAME text, DESCR text, ACCOUNT text not null, " +
                    "LAST_MSG_ID integer default 0, UNREAD_COUNT integer default 0, " +
                    "unique (_id) on conflict replace)")

            // Moves each message's CHAT_ID from its room id to the id of the contact linked to
            // that room. Example: room 7 is linked to contact 3, so CHAT_ID 7 becomes 3. A message
            // whose room has no link gets NULL.
            db.execSQL("update MESSAGES set CHAT_ID = (select cac.CONTACT_ID from CHATS_AND_CONTACTS cac where cac.CHAT_ID = MESSAGES.CHAT_ID)")
            // Copies each room under the id of its linked contact, keeping only rooms whose
            // LAST_MSG_ID is above 0. Rooms without messages hold NULL there and are dropped.
            // OWNER, NAME, DESCR and ROOM_ID are not carried over. In the example above, room 7
            // becomes room 3, which matches its messages' new CHAT_ID.
            db.execSQL("insert into TEMP_ROOMS (_id, TYPE, ACCOUNT, LAST_MSG_ID, UNREAD_COUNT) select (select CHATS_AND_CONTACTS.CONTACT_ID from CHATS_AND_CONTACTS where CHATS_AND_CONTACTS.CHAT_ID = CHAT_ROOMS._id), " +
                    "TYPE, ACCOUNT, LAST_MSG_ID, UNREAD_COUNT from CHAT_ROOMS where LAST_MSG_ID > 0")

            db.execSQL("drop table if exists CHAT_ROOMS")
            db.execSQL("alter table TEMP_ROOMS rename to CHAT_ROOMS")
        }
    }

    private val migration29To30: Migration = object : Migration(29, 30) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Since 28→29 a room's _id equals its contact's _id, so rooms are deleted by the ids
            // of contacts whose phone, email and display name are all empty. Rooms and links are
            // removed first, because both statements look those contacts up. A column holding NULL
            // does not equal '', so contacts with NULLs in these columns are kept.
            db.execSQL("DELETE FROM chat_rooms WHERE _id IN (SELECT c._id FROM CONTACTS c WHERE c.phone = '' AND c.email = '' AND c.display_name = '')")
            db.execSQL("DELETE FROM chats_and_contacts WHERE contact_id IN (SELECT c._id FROM CONTACTS c WHERE c.phone = '' AND c.email = '' AND c.display_name = '')")
            db.execSQL("DELETE FROM contacts WHERE phone = '' AND email = '' AND display_name = ''")
        }
    }

    private val migration30To31: Migration = object : Migration(30, 31) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // One row per phone number or email, tied to the contact by login. TYPE starts as ''.
            db.execSQL("create table PHONES_EMAILS (_id integer primary key autoincrement, " +
                    "CONTACT_LOGIN text, VALUE text, VALUE_TYPE text,  TYPE text default '')")

            // is not '' is also true for NULL, so a contact whose phone is NULL is copied with a
            // NULL VALUE. Only an exactly empty string is skipped. 43→44 later turns those NULL
            // values into ''.
            db.execSQL("insert into PHONES_EMAILS (CONTACT_LOGIN, VALUE, VALUE_TYPE) select c.SKYPE_LOGIN, c.phone, 'PHONE' from CONTACTS c where c.phone is not ''")
            db.execSQL("insert into PHONES_EMAILS (CONTACT_LOGIN, VALUE, VALUE_TYPE) select c.SKYPE_LOGIN, c.email, 'EMAIL' from CONTACTS c where c.email is not ''")
        }
    }

    private val migration31To32: Migration = object : Migration(31, 32) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The version is still the upgrade's starting one. From 28 or below, 28->29 has already
            // keyed the rooms and messages by contact.
            if (db.version > 28 ) {
                // Example: an upgrade that starts at 30 passes the check and runs this block. One
                // that starts at 27 has already run 28→29 in the same upgrade, so it skips the
                // block and goes straight to the final delete.
                db.execSQL("delete from chats_and_contacts where _id not in (select max(c._id) from chats_and_contacts c group by c.contact_id)")
                db.execSQL("delete from chat_rooms where _id not in (select cc.chat_id from chats_and_contacts cc)")
                // create table without if not exists fails when the table already exists, so any
                // leftover TEMP_ROOMS is dropped first.
                db.execSQL("drop table if exists TEMP_ROOMS")
                db.execSQL("create table TEMP_ROOMS (_id integer primary key," +
                        " ROOM_ID text, OWNER text, TYPE text, NAME text, DESCR text, ACCOUNT text not null, " +
                        "LAST_MSG_ID integer default 0, UNREAD_COUNT integer default 0, " +
                        "unique (_id) on conflict replace)")

                // Same re-keying as in 28→29. Rooms take the id of their linked contact, and rooms
                // whose LAST_MSG_ID is not above 0 are left out.
                db.execSQL("insert into TEMP_ROOMS (_id, TYPE, ACCOUNT, LAST_MSG_ID, UNREAD_COUNT) select (select CHATS_AND_CONTACTS.CONTACT_ID from CHATS_AND_CONTACTS where CHATS_AND_CONTACTS.CHAT_ID = CHAT_ROOMS._id), " +
                        "TYPE, ACCOUNT, LAST_MSG_ID, UNREAD_COUNT from CHAT_ROOMS where LAST_MSG_ID > 0")

                db.execSQL("drop table if exists CHAT_ROOMS")
                db.execSQL("alter table TEMP_ROOMS rename to CHAT_ROOMS")

                db.execSQL("update CHAT_ROOMS set LAST_MSG_ID = (select m._id from MESSAGES as m where m.CHAT_ID = CHAT_ROOMS._id order by m.DATE desc limit 1)")
                db.execSQL("update CHAT_ROOMS set UNREAD_COUNT = (select count(m._id) from MESSAGES as m where m.CHAT_ID = CHAT_ROOMS._id and m.DIRECTION = 'incomming' and (m.DISPLAYED != 1))")

                db.execSQL("update MESSAGES set CHAT_ID = (select cac.CONTACT_ID from CHATS_AND_CONTACTS cac where cac.CHAT_ID = MESSAGES.CHAT_ID)")
            }
            // Runs on every upgrade that passes through this step. It removes links whose chat_id
            // names no existing room.
            db.execSQL("delete from chats_and_contacts where chat_id not in (select cr._id from chat_rooms cr)")
        }
    }

    private val migration32To33: Migration = object : Migration(32, 33) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table MESSAGES add column SERVICE_TYPE integer default -1")
        }
    }

    private val migration33To34: Migration = object : Migration(33, 34) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Every outgoing message gets DISPLAYED 1. Incoming messages keep their value.
            db.execSQL("update MESSAGES set DISPLAYED = 1 where DIRECTION = 'outgoing'")
        }
    }

    private val migration34To35: Migration = object : Migration(34, 35) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing messages read the defaults: AUTHOR 'drotr', FREE 1 and PRICE 0. BOX_NAME
            // and STICKER_ID read NULL.
            db.execSQL("alter table MESSAGES add column AUTHOR text default 'drotr'")
            db.execSQL("alter table MESSAGES add column FREE integer default 1")
            db.execSQL("alter table MESSAGES add column BOX_NAME text")
            db.execSQL("alter table MESSAGES add column PRICE integer default 0")
            db.execSQL("alter table MESSAGES add column STICKER_ID integer")
        }
    }

    private val migration35To36: Migration = object : Migration(35, 36) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Holds extra languages per contact, one row per login and language. The table starts
            // empty in this step.
            db.execSQL("create table CONTACTS_AND_ADDITION_LANGUAGES (_id integer primary key autoincrement, " +
                    "CONTACT_LOGIN text, LANGUAGE text)")

            // Rooms are now keyed by PEER_ID text instead of a numeric _id. LAST_MSG_ID becomes
            // text so it can hold a packet id. A second room with the same PEER_ID replaces the
            // first.
            db.execSQL("create table TEMP_ROOMS (PEER_ID text primary key, " +
                    "OWNER text, TYPE text, NAME text, DESCR text, ACCOUNT text not null, " +
                    "LAST_MSG_ID text, UNREAD_COUNT integer default 0, unique (PEER_ID) on conflict replace)")

            // Since 28→29 a room's _id is its contact's _id. PEER_ID therefore becomes that
            // contact's login, and LAST_MSG_ID becomes the PACKET_ID of the message whose _id it
            // held. Example: room 3 with LAST_MSG_ID 41 becomes PEER_ID 'u1' (the login of contact
            // 3) with the packet id of message 41. Every room is set to 'ONE_TO_ONE'.
            db.execSQL("insert into TEMP_ROOMS (PEER_ID, ACCOUNT, TYPE, LAST_MSG_ID, UNREAD_COUNT) select (select CONTACTS.SKYPE_LOGIN from CONTACTS where CONTACTS._id = CHAT_ROOMS._id), " +
                    "ACCOUNT, 'ONE_TO_ONE', (select MESSAGES.PACKET_ID from MESSAGES where MESSAGES._id = CHAT_ROOMS.LAST_MSG_ID), UNREAD_COUNT from CHAT_ROOMS")

            db.execSQL("drop table if exists CHAT_ROOMS")
            db.execSQL("alter table TEMP_ROOMS rename to CHAT_ROOMS")

            // PACKET_ID becomes the primary key and PEER_ID replaces CHAT_ID. Duplicate packet ids
            // are ignored, so the first copied row wins. ROOM and the numeric _id are not kept.
            db.execSQL("create table TEMP_MESSAGES (PACKET_ID text primary key," +
                    " PEER_ID text, LATITUDE real, LONGITUDE real," +
                    " SENDER_LOGIN text, RECEIVER_LOGIN text, ORIGINAL_TEXT text," +
                    " TRANSLATED_TEXT text, DIRECTION text, CONTACT_DISPLAY_NAME text," +
                    " DATE text, DISPLAYED integer default -1, STATE integer default -1," +
                    " SERVICE_TYPE integer default -1, TYPE integer, EXTENSION text, PREVIEW_LINK_IMAGE text," +
                    " PREVIEW_LINK_DESCRIPTION text, PREVIEW_LINK_URL text, PREVIEW_LINK_HOST text," +
                    " FILE_NAME text, FILE_SIZE integer, FILE_PATH text, PROGRESS float," +
                    " AUTHOR text default 'drotr', FREE integer default 1," +
                    " STICKER_ID integer, BOX_NAME text, PRICE integer default 0," +
                    " CALL_DURATION integer default 0," +
                    " UPDATE_DATE datetime default(strftime('%Y-%m-%d %H:%M:%f', 'NOW')), unique (PACKET_ID) on conflict ignore)")

            // Same id-to-login step for messages: PEER_ID becomes the login of the contact whose
            // _id equals the message's chat_id. The select names every column, including
            // CALL_DURATION, so it throws if MESSAGES lacks any of them.
            try {
                db.execSQL("insert into TEMP_MESSAGES (PACKET_ID, PEER_ID, LATITUDE, LONGITUDE," +
                        " SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, " +
                        "CONTACT_DISPLAY_NAME, DATE, DISPLAYED, STATE, SERVICE_TYPE, TYPE, EXTENSION, " +
                        "PREVIEW_LINK_IMAGE, PREVIEW_LINK_DESCRIPTION, PREVIEW_LINK_URL, PREVIEW_LINK_HOST," +
                        " FILE_NAME, FILE_SIZE, FILE_PATH, PROGRESS, AUTHOR, FREE, STICKER_ID, BOX_NAME, PRICE," +
                        " CALL_DURATION, UPDATE_DATE) " +
                        "select PACKET_ID, (select CONTACTS.SKYPE_LOGIN from CONTACTS where CONTACTS._id = MESSAGES.chat_id), LATITUDE, LONGITUDE, SENDER_LOGIN, RECEIVER_LOGIN," +
                        " ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, CONTACT_DISPLAY_NAME, DATE, DISPLAYED, STATE, SERVICE_TYPE, TYPE, EXTENSION, PREVIEW_LINK_IMAGE," +
                        " PREVIEW_LINK_DESCRIPTION, PREVIEW_LINK_URL, PREVIEW_LINK_HOST, FILE_NAME, FILE_SIZE, FILE_PATH, PROGRESS, " +
                        "AUTHOR, FREE, STICKER_ID, BOX_NAME, PRICE, CALL_DURATION, UPDATE_DATE from MESSAGES")
            } catch (e: Exception) {
                // The recovery handles only a missing CALL_DURATION. It adds that column with
                // default 0 and runs the identical copy again. If the column already exists, the
                // alter itself throws and the migration stops.
                db.execSQL("alter table MESSAGES add column CALL_DURATION integer default 0")
                db.execSQL("insert into TEMP_MESSAGES (PACKET_ID, PEER_ID, LATITUDE, LONGITUDE," +
                        " SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, " +
                        "CONTACT_DISPLAY_NAME, DATE, DISPLAYED, STATE, SERVICE_TYPE, TYPE, EXTENSION, " +
                        "PREVIEW_LINK_IMAGE, PREVIEW_LINK_DESCRIPTION, PREVIEW_LINK_URL, PREVIEW_LINK_HOST," +
                        " FILE_NAME, FILE_SIZE, FILE_PATH, PROGRESS, AUTHOR, FREE, STICKER_ID, BOX_NAME, PRICE," +
                        " CALL_DURATION, UPDATE_DATE) " +
                        "select PACKET_ID, (select CONTACTS.SKYPE_LOGIN from CONTACTS where CONTACTS._id = MESSAGES.chat_id), LATITUDE, LONGITUDE, SENDER_LOGIN, RECEIVER_LOGIN," +
                        " ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, CONTACT_DISPLAY_NAME, DATE, DISPLAYED, STATE, SERVICE_TYPE, TYPE, EXTENSION, PREVIEW_LINK_IMAGE," +
                        " PREVIEW_LINK_DESCRIPTION, PREVIEW_LINK_URL, PREVIEW_LINK_HOST, FILE_NAME, FILE_SIZE, FILE_PATH, PROGRESS, " +
                        "AUTHOR, FREE, STICKER_ID, BOX_NAME, PRICE, CALL_DURATION, UPDATE_DATE from MESSAGES")
            }

            db.execSQL("drop table if exists MESSAGES")
            db.execSQL("alter table TEMP_MESSAGES rename to MESSAGES")

            // Link ids become text so they can hold logins instead of numeric ids.
            db.execSQL("create table TEMP_CHATS_AND_CONTACTS (_id integer primary key autoincrement," +
                    " CONTACT_ID text, PEER_ID text, unique (CONTACT_ID, PEER_ID) on conflict ignore)")
            // The old CHAT_ID goes into PEER_ID for now. The update below replaces both columns
            // with logins.
            db.execSQL("insert into TEMP_CHATS_AND_CONTACTS (CONTACT_ID, PEER_ID) select CONTACT_ID, CHAT_ID from CHATS_AND_CONTACTS")

            db.execSQL("drop table if exists CHATS_AND_CONTACTS")
            db.execSQL("alter table TEMP_CHATS_AND_CONTACTS rename to CHATS_AND_CONTACTS")
            // Both assignments read the row's old values. PEER_ID is therefore looked up from the
            // numeric CONTACT_ID even though the same statement sets CONTACT_ID. Example: (3, 3),
            // where contact 3 is 'u1', becomes ('u1', 'u1'). PEER_ID comes from the contact, not
            // from the old chat id.
            db.execSQL("update CHATS_AND_CONTACTS set " +
                    "CONTACT_ID = (select c.SKYPE_LOGIN from CONTACTS as c where c._id = CHATS_AND_CONTACTS.CONTACT_ID)," +
                    " PEER_ID = (select c.SKYPE_LOGIN from CONTACTS as c where c._id = CHATS_AND_CONTACTS.CONTACT_ID)")
        }
    }

    private val migration36To37: Migration = object : Migration(36, 37) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Copies each account into CONTACTS as a contact of itself. ACCOUNT is the account's
            // own login, DISPLAY_NAME comes from NICKNAME, and STATE is 3. The statement's or
            // replace overrides the table's on conflict ignore, so an existing contact with the
            // same login (in any case) and account is replaced.
            db.execSQL("insert or replace into CONTACTS" +
                    " (DISPLAY_NAME, SKYPE_LOGIN, ACCOUNT, AVATAR_LAST_UPDATED_TIME," +
                    " GENDER, LANGUAGE, COUNTRY, ABOUT, BIRTHDATE, STATUS, STATE)" +
                    " select NICKNAME, SKYPE_LOGIN, SKYPE_LOGIN, AVATAR_LAST_UPDATED_TIME," +
                    " GENDER, LANGUAGE, COUNTRY, ABOUT, BIRTHDATE, STATUS, 3 from ACCOUNTS")
        }
    }

    private val migration37To38: Migration = object : Migration(37, 38) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Adds ROLE with default 'member' and switches the pair constraint to on conflict
            // replace. A later insert of the same (CONTACT_ID, PEER_ID) then overwrites the row
            // and its ROLE. All copied links get 'member'.
            db.execSQL("create table TEMP_CHATS_AND_CONTACTS (_id integer primary key autoincrement," +
                    " CONTACT_ID text, PEER_ID text, ROLE text default 'member', unique (CONTACT_ID, PEER_ID) on conflict replace)")
            db.execSQL("insert into TEMP_CHATS_AND_CONTACTS (CONTACT_ID, PEER_ID) select CONTACT_ID, PEER_ID from CHATS_AND_CONTACTS")

            db.execSQL("drop table if exists CHATS_AND_CONTACTS")
            db.execSQL("alter table TEMP_CHATS_AND_CONTACTS rename to CHATS_AND_CONTACTS")

            // Non-unique index for looking up rooms by PEER_ID.
            db.execSQL("CREATE INDEX crIdx ON CHAT_ROOMS(PEER_ID)")
        }
    }

    private val migration38To39: Migration = object : Migration(38, 39) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("alter table MESSAGES add column AUTO_REPLY_TIME integer")
        }
    }

    private val migration39To40: Migration = object : Migration(39, 40) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Remaps STATE 6 to 4 and STATE 7 to 5. Neither result equals the other statement's
            // source value, so the two updates give the same outcome in either order.
            db.execSQL("UPDATE MESSAGES SET STATE = 4 WHERE STATE = 6")
            db.execSQL("UPDATE MESSAGES SET STATE = 5 WHERE STATE = 7")
        }
    }

    private val migration40To41: Migration = object : Migration(40, 41) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // A second insert with the same CALL_ID replaces the stored TYPE instead of failing.
            db.execSQL("create table CALL_INVITES (CALL_ID text primary key, TYPE text, unique (CALL_ID) on conflict replace)")
        }
    }

    private val migration41To42: Migration = object : Migration(41, 42) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Both new tables start empty, and the eight NOTIF_ columns read NULL on existing
            // messages.
            db.execSQL("create table YOUGIVER_PROFILE (_id integer primary key autoincrement," +
                    " NAME text, COUNTRY text, CITY text,  ADDRESS text, PHONE text)")

            db.execSQL("create table SERVICE_CONTACTS (jid integer primary key)")

            db.execSQL("alter table MESSAGES add column NOTIF_TITLE text")
            db.execSQL("alter table MESSAGES add column NOTIF_HEADER text")
            db.execSQL("alter table MESSAGES add column NOTIF_TEXT text")
            db.execSQL("alter table MESSAGES add column NOTIF_PIC_MAIN text")
            db.execSQL("alter table MESSAGES add column NOTIF_BTN_TITLE text")
            db.execSQL("alter table MESSAGES add column NOTIF_BTN_URL text")
            db.execSQL("alter table MESSAGES add column NOTIF_TRANS_TITLE text")
            db.execSQL("alter table MESSAGES add column NOTIF_TRANS_MESS text")
        }
    }

    private val migration42To43: Migration = object : Migration(42, 43) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Per-message contact data keyed by packet id. The second table can hold any number of
            // phone and email rows per packet. readMessageContents later reads both tables for
            // message types 23 and 24.
            db.execSQL("create table MSG_CONTACT (MSG_CONTACT_PACKET_ID text primary key, MSG_CONTACT_PEER_ID text, MSG_CONTACT_NAME text, MSG_CONTACT_JID text)")
            db.execSQL("create table MSG_PHONE_EMAILS (_id integer primary key autoincrement, MSG_PHONE_EMAILS_PACKET_ID text, MSG_PHONE_EMAILS_PEER_ID text, MSG_PHONE_EMAILS_VALUE text, MSG_PHONE_EMAILS_VALUE_TYPE text)")
        }
    }

    private val migration43To44: Migration = object : Migration(43, 44) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The tables rebuilt below declare NOT NULL columns, so every NULL is first replaced
            // with an empty string or a number; copying a NULL into such a column would fail.
            // Example: the first call runs UPDATE ACCOUNTS SET SKYPE_LOGIN='' WHERE SKYPE_LOGIN IS
            // NULL.
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "SKYPE_LOGIN", "''", "SKYPE_LOGIN"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "GENDER", "''", "GENDER"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "LANGUAGE", "''", "LANGUAGE"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "PHONE", "''", "PHONE"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "SKYPE", "''", "SKYPE"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "STATUS", "''", "STATUS"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "REGISTRATION_STATUS", "''", "REGISTRATION_STATUS"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "NICKNAME", "''", "NICKNAME"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "AVATAR_LAST_UPDATED_TIME", "0", "AVATAR_LAST_UPDATED_TIME"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "BIRTHDATE", "''", "BIRTHDATE"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "COUNTRY", "''", "COUNTRY"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "ABOUT", "''", "ABOUT"))
            db.execSQL(String.format("UPDATE ACCOUNTS SET %s=%s WHERE %s IS NULL", "HIDDEN", "0", "HIDDEN"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "DISPLAY_NAME", "''", "DISPLAY_NAME"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "AVATAR_LAST_UPDATED_TIME", "0", "AVATAR_LAST_UPDATED_TIME"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "GENDER", "''", "GENDER"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "LANGUAGE", "''", "LANGUAGE"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "PHONE", "''", "PHONE"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "SKYPE", "''", "SKYPE"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "STATUS", "''", "STATUS"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "ACCOUNT", "''", "ACCOUNT"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "STATE", "0", "STATE"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "TRANS_STATE", "1", "TRANS_STATE"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "CALL_TRANS_STATE", "1", "CALL_TRANS_STATE"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "COUNTRY", "''", "COUNTRY"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "ABOUT", "''", "ABOUT"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "OS", "''", "OS"))
            db.execSQL(String.format("UPDATE CONTACTS SET %s=%s WHERE %s IS NULL", "EMAIL", "''", "EMAIL"))

            // USERS takes the place of both ACCOUNTS and CONTACTS and is keyed by user_id,
            // compared without regard to case. Flags are stored as enabled rather than disabled.
            // content holds the blob that migrateContactLanguages writes.
            db.execSQL("create table `USERS` (`user_id` TEXT NOT NULL COLLATE NOCASE, " +
                    "`full_name` TEXT NOT NULL DEFAULT '', `avatar_last_update_time` INTEGER NOT NULL DEFAULT 0, " +
                    "`gender` TEXT NOT NULL DEFAULT '', `primary_language` TEXT NOT NULL DEFAULT '', `status` TEXT NOT NULL DEFAULT '', `account_id` TEXT NOT NULL DEFAULT '', " +
                    "`state` INTEGER NOT NULL DEFAULT 0, `translation_enabled` INTEGER NOT NULL DEFAULT 1, `call_translation_enabled` INTEGER NOT NULL DEFAULT 1, " +
                    "`birthday` INTEGER, `country` TEXT NOT NULL DEFAULT '', " +
                    "`about` TEXT NOT NULL DEFAULT '', `os` TEXT NOT NULL DEFAULT '', " +
                    "`notifications_enabled` INTEGER NOT NULL DEFAULT 1, `files_enabled` INTEGER NOT NULL DEFAULT 1, `calls_enabled` INTEGER NOT NULL DEFAULT 1, " +
                    "`is_service` INTEGER NOT NULL DEFAULT 0, `is_owner` INTEGER NOT NULL DEFAULT 0, `content` BLOB, PRIMARY KEY(`user_id`))")

            // Unique index on user_id alone.
            db.execSQL("CREATE UNIQUE INDEX `index_USERS_user_id_account_id` ON `USERS` (`user_id`)")

            // Copies every contact. The CASE expressions invert the old disabled flags:
            // NOTIFICATIONS_DISABLED 1 becomes notifications_enabled 0, and 0 becomes 1. is_owner
            // and is_service are both 0. PHOTO, PHONE, SKYPE and EMAIL are not carried over;
            // phones and emails already live in PHONES_EMAILS.
            db.execSQL("insert into USERS (USER_ID, FULL_NAME, AVATAR_LAST_UPDATE_TIME, GENDER, PRIMARY_LANGUAGE, STATUS," +
                    " ACCOUNT_ID, STATE, TRANSLATION_ENABLED, CALL_TRANSLATION_ENABLED, BIRTHDAY, COUNTRY, ABOUT, OS," +
                    " NOTIFICATIONS_ENABLED, FILES_ENABLED, CALLS_ENABLED, IS_OWNER, IS_SERVICE)" +
                    " select SKYPE_LOGIN, DISPLAY_NAME, AVATAR_LAST_UPDATED_TIME, GENDER," +
                    " LANGUAGE, STATUS, ACCOUNT, STATE, TRANS_STATE, CALL_TRANS_STATE, " +
                    "BIRTHDATE, COUNTRY, ABOUT, OS, CASE NOTIFICATIONS_DISABLED " +
                    "WHEN 1 THEN 0 WHEN 0 THEN 1 END NOTIFICATIONS_ENABLED, " +
                    "CASE FILES_DISABLED WHEN 1 THEN 0 WHEN 0 THEN 1 END FILES_ENABLED," +
                    " CASE CALLS_DISABLED WHEN 1 THEN 0 WHEN 0 THEN 1 END CALLS_ENABLED, 0, 0 from CONTACTS")

            // Then copies each account as an owner row. full_name comes from NICKNAME, account_id
            // is the account's own login, state is 3, is_owner is 1 and os is ''. or replace lets
            // the account row overwrite the contact row that 36→37 made for it, since both have
            // the same user_id under NOCASE.
            db.execSQL("insert or replace into USERS(USER_ID, FULL_NAME, ACCOUNT_ID, " +
                    "AVATAR_LAST_UPDATE_TIME, GENDER, PRIMARY_LANGUAGE, COUNTRY, ABOUT, BIRTHDAY, "
                    + " STATUS, STATE, IS_OWNER, IS_SERVICE, OS) " +
                    "select SKYPE_LOGIN, NICKNAME, SKYPE_LOGIN, AVATAR_LAST_UPDATED_TIME, GENDER, LANGUAGE, COUNTRY, ABOUT, BIRTHDATE, STATUS, " +
                    "3, 1, 0, ''  from ACCOUNTS")

            // Both source tables are dropped only after USERS has been filled from them.
            db.execSQL("drop table if exists CONTACTS")
            db.execSQL("drop table if exists ACCOUNTS")

            // Runs after USERS exists and before CONTACTS_AND_ADDITION_LANGUAGES is rebuilt below.
            // It reads the old language rows and writes them into the matching USERS rows.
            migrateContactLanguages(db)

            ///CHATS_AND_CONTACTS
            db.execSQL(String.format("UPDATE CHATS_AND_CONTACTS SET %s=%s WHERE %s IS NULL", "CONTACT_ID", "''", "CONTACT_ID"))
            db.execSQL(String.format("UPDATE CHATS_AND_CONTACTS SET %s=%s WHERE %s IS NULL", "PEER_ID", "''", "PEER_ID"))
            db.execSQL(String.format("UPDATE CHATS_AND_CONTACTS SET %s=%s WHERE %s IS NULL", "ROLE", "''", "ROLE"))

            // Links now reference CHAT_ROOMS by peer_id with ON DELETE CASCADE. When foreign keys
            // are enforced, deleting a room removes its links.
            db.execSQL("create table `CHATS_AND_USERS` " +
                    "(`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    " `peer_id` TEXT NOT NULL DEFAULT '', `user_id` TEXT NOT NULL DEFAULT '', `role` TEXT NOT NULL DEFAULT 'member'," +
                    " FOREIGN KEY(`peer_id`) REFERENCES `CHAT_ROOMS`(`peer_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")

            // CONTACT_ID becomes user_id; both link columns have held logins since 35→36.
            db.execSQL("insert into CHATS_AND_USERS (USER_ID, PEER_ID, ROLE) select CONTACT_ID, PEER_ID, ROLE from CHATS_AND_CONTACTS")
            db.execSQL("drop table if exists CHATS_AND_CONTACTS")
            // The unique index is created after the copy, so any repeated (peer_id, user_id) pair
            // in the copied rows makes this statement fail.
            db.execSQL("CREATE UNIQUE INDEX `index_CHATS_AND_USERS_peer_id_user_id` ON `CHATS_AND_USERS` (`peer_id`, `user_id`)")

            ///CHAT_ROOMS
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "PEER_ID", "''", "PEER_ID"))
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "OWNER", "''", "OWNER"))
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "TYPE", "''", "TYPE"))
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "NAME", "''", "NAME"))
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "DESCR", "''", "DESCR"))
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "ACCOUNT", "''", "ACCOUNT"))
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "LAST_MSG_ID", "''", "LAST_MSG_ID"))
            db.execSQL(String.format("UPDATE CHAT_ROOMS SET %s=%s WHERE %s IS NULL", "UNREAD_COUNT", "0", "UNREAD_COUNT"))

            // last_msg_id is NOT NULL and has no default. The fill above turned NULL into '', so
            // every copied room has a value.
            db.execSQL("create table `TEMP_CHAT_ROOMS` " +
                    "(`peer_id` TEXT NOT NULL, `type` TEXT NOT NULL DEFAULT '', `owner_id` TEXT NOT NULL DEFAULT '', " +
                    "`title` TEXT NOT NULL DEFAULT '', `desc` TEXT NOT NULL DEFAULT '', `account_id` TEXT NOT NULL DEFAULT '', `last_msg_id` TEXT NOT NULL, " +
                    "`unread_count` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`peer_id`))")

            // Renames columns on the way: OWNER to owner_id, NAME to title, DESCR to desc and
            // ACCOUNT to account_id.
            db.execSQL("insert into TEMP_CHAT_ROOMS (PEER_ID, OWNER_ID, TYPE, TITLE, DESC, ACCOUNT_ID, LAST_MSG_ID, UNREAD_COUNT)" +
                    " select PEER_ID, OWNER, TYPE, NAME, DESCR, ACCOUNT, LAST_MSG_ID, UNREAD_COUNT from CHAT_ROOMS")

            db.execSQL("drop table if exists CHAT_ROOMS")
            db.execSQL("alter table TEMP_CHAT_ROOMS rename to CHAT_ROOMS")
            // crIdx from 37→38 went away with the old table, and this unique index on peer_id
            // takes its place.
            db.execSQL("CREATE UNIQUE INDEX `index_CHAT_ROOMS_peer_id` ON `CHAT_ROOMS` (`peer_id`)")

            ///YOUGIVER_PROFILE
            db.execSQL(String.format("UPDATE YOUGIVER_PROFILE SET %s=%s WHERE %s IS NULL", "NAME", "''", "NAME"))
            db.execSQL(String.format("UPDATE YOUGIVER_PROFILE SET %s=%s WHERE %s IS NULL", "COUNTRY", "''", "COUNTRY"))
            db.execSQL(String.format("UPDATE YOUGIVER_PROFILE SET %s=%s WHERE %s IS NULL", "CITY", "''", "CITY"))
            db.execSQL(String.format("UPDATE YOUGIVER_PROFILE SET %s=%s WHERE %s IS NULL", "ADDRESS", "''", "ADDRESS"))
            db.execSQL(String.format("UPDATE YOUGIVER_PROFILE SET %s=%s WHERE %s IS NULL", "PHONE", "''", "PHONE"))

            // The rebuilt profile is keyed by account_id and references USERS(user_id) with
            // cascade on delete.
            db.execSQL("create table `TEMP_YOUGIVER_PROFILE` " +
                    "(`account_id` TEXT NOT NULL, `name` TEXT NOT NULL DEFAULT '', `country` TEXT NOT NULL DEFAULT '', `city` TEXT NOT NULL DEFAULT '', " +
                    "`address` TEXT NOT NULL DEFAULT '', `phone` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`account_id`)," +
                    " FOREIGN KEY(`account_id`) REFERENCES `USERS`(`user_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")

            // The old table has no account column: its profile goes to the account rows copied into USERS above.
            db.execSQL("insert or replace into TEMP_YOUGIVER_PROFILE (account_id, name, country, city, address, phone)" +
                    " select USERS.user_id, YOUGIVER_PROFILE.NAME, YOUGIVER_PROFILE.COUNTRY, YOUGIVER_PROFILE.CITY," +
                    " YOUGIVER_PROFILE.ADDRESS, YOUGIVER_PROFILE.PHONE from YOUGIVER_PROFILE, USERS where USERS.is_owner = 1")

            // Example of the pairing above: one profile row and two owner accounts give two
            // profile rows with the same values. Two profile rows and one owner leave a single
            // row, because or replace keeps whichever row is written last.
            db.execSQL("drop table if exists YOUGIVER_PROFILE")
            db.execSQL("alter table TEMP_YOUGIVER_PROFILE rename to YOUGIVER_PROFILE")

            /// MSG_PHONE_EMAILS
            db.execSQL(String.format("UPDATE MSG_PHONE_EMAILS SET %s=%s WHERE %s IS NULL", "MSG_PHONE_EMAILS_PACKET_ID", "''", "MSG_PHONE_EMAILS_PACKET_ID"))
            db.execSQL(String.format("UPDATE MSG_PHONE_EMAILS SET %s=%s WHERE %s IS NULL", "MSG_PHONE_EMAILS_PEER_ID", "''", "MSG_PHONE_EMAILS_PEER_ID"))
            db.execSQL(String.format("UPDATE MSG_PHONE_EMAILS SET %s=%s WHERE %s IS NULL", "MSG_PHONE_EMAILS_VALUE", "''", "MSG_PHONE_EMAILS_VALUE"))
            db.execSQL(String.format("UPDATE MSG_PHONE_EMAILS SET %s=%s WHERE %s IS NULL", "MSG_PHONE_EMAILS_VALUE_TYPE", "''", "MSG_PHONE_EMAILS_VALUE_TYPE"))

            // Same columns in the same order as the old table, now NOT NULL with default ''. The
            // matching order is what lets insert ... select * copy by position.
            db.execSQL("create table TEMP_MSG_PHONE_EMAILS (_id integer primary key autoincrement," +
                    " MSG_PHONE_EMAILS_PACKET_ID text  not null default '', MSG_PHONE_EMAILS_PEER_ID text not null default ''," +
                    " MSG_PHONE_EMAILS_VALUE text not null default '', MSG_PHONE_EMAILS_VALUE_TYPE text  not null default '')")

            db.execSQL("insert into TEMP_MSG_PHONE_EMAILS select * from MSG_PHONE_EMAILS")
            db.execSQL("drop table if exists MSG_PHONE_EMAILS")
            db.execSQL("alter table TEMP_MSG_PHONE_EMAILS rename to MSG_PHONE_EMAILS")

            /// PHONES_EMAILS
            db.execSQL(String.format("UPDATE PHONES_EMAILS SET %s=%s WHERE %s IS NULL", "CONTACT_LOGIN", "''", "CONTACT_LOGIN"))
            db.execSQL(String.format("UPDATE PHONES_EMAILS SET %s=%s WHERE %s IS NULL", "VALUE", "''", "VALUE"))
            db.execSQL(String.format("UPDATE PHONES_EMAILS SET %s=%s WHERE %s IS NULL", "VALUE_TYPE", "''", "VALUE_TYPE"))
            db.execSQL(String.format("UPDATE PHONES_EMAILS SET %s=%s WHERE %s IS NULL", "TYPE", "''", "TYPE"))

            // CONTACT_LOGIN is renamed to user_id, which references USERS with cascade on delete.
            db.execSQL("create table `TEMP_PHONES_EMAILS` " +
                    "(`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT NOT NULL DEFAULT '', " +
                    "`value` TEXT NOT NULL DEFAULT '', `value_type` TEXT NOT NULL DEFAULT '', `type` TEXT NOT NULL DEFAULT ''," +
                    " FOREIGN KEY(`user_id`) REFERENCES `USERS`(`user_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")

            // GROUP BY collapses rows with the same login and value into one, so the unique index
            // below can be built. For the other columns, SQLite takes the values from one
            // arbitrary row of each group. Example: two rows ('u1', '555', PHONE) become one.
            db.execSQL("insert into TEMP_PHONES_EMAILS (USER_ID, VALUE, VALUE_TYPE, TYPE) " +
                    "select CONTACT_LOGIN, VALUE, VALUE_TYPE, TYPE from PHONES_EMAILS group by CONTACT_LOGIN, VALUE")

            db.execSQL("drop table if exists PHONES_EMAILS")
            db.execSQL("alter table TEMP_PHONES_EMAILS rename to PHONES_EMAILS")
            db.execSQL("CREATE UNIQUE INDEX `index_PHONES_EMAILS_user_id_value` ON `PHONES_EMAILS` (`user_id`, `value`)")

            /// MSG_CONTACT
            db.execSQL(String.format("UPDATE MSG_CONTACT SET %s=%s WHERE %s IS NULL", "MSG_CONTACT_PEER_ID", "''", "MSG_CONTACT_PEER_ID"))
            db.execSQL(String.format("UPDATE MSG_CONTACT SET %s=%s WHERE %s IS NULL", "MSG_CONTACT_NAME", "''", "MSG_CONTACT_NAME"))
            db.execSQL(String.format("UPDATE MSG_CONTACT SET %s=%s WHERE %s IS NULL", "MSG_CONTACT_JID", "''", "MSG_CONTACT_JID"))

            // Still keyed by packet id. The other three columns become NOT NULL with default '',
            // and the column order matches the old table for the select * copy.
            db.execSQL("create table TEMP_MSG_CONTACT (MSG_CONTACT_PACKET_ID text primary key, " +
                    "MSG_CONTACT_PEER_ID text not null default '', MSG_CONTACT_NAME text not null default '', " +
                    "MSG_CONTACT_JID text not null default '')")

            db.execSQL("insert into TEMP_MSG_CONTACT select * from MSG_CONTACT")
            db.execSQL("drop table if exists MSG_CONTACT")
            db.execSQL("alter table TEMP_MSG_CONTACT rename to MSG_CONTACT")

            ///CONTACTS_AND_ADDITION_LANGUAGES
            db.execSQL(String.format("UPDATE CONTACTS_AND_ADDITION_LANGUAGES SET %s=%s WHERE %s IS NULL", "CONTACT_LOGIN", "''", "CONTACT_LOGIN"))
            db.execSQL(String.format("UPDATE CONTACTS_AND_ADDITION_LANGUAGES SET %s=%s WHERE %s IS NULL", "LANGUAGE", "''", "LANGUAGE"))
            // Same rebuild pattern: identical column order, with both text columns NOT NULL.
            db.execSQL("create table TEMP_CONTACTS_AND_ADDITION_LANGUAGES (_id integer primary key autoincrement," +
                    " CONTACT_LOGIN text not null default '', LANGUAGE text not null default '')")

            db.execSQL("insert into TEMP_CONTACTS_AND_ADDITION_LANGUAGES select * from CONTACTS_AND_ADDITION_LANGUAGES")
            db.execSQL("drop table if exists CONTACTS_AND_ADDITION_LANGUAGES")
            db.execSQL("alter table TEMP_CONTACTS_AND_ADDITION_LANGUAGES rename to CONTACTS_AND_ADDITION_LANGUAGES")

            ///SERVICE_CONTACTS
            db.execSQL("create table TEMP_SERVICE_CONTACTS (jid integer primary key not null)")
            // jid is an integer primary key, which SQLite never stores as NULL, so this table
            // needs no fill step before the copy.
            db.execSQL("insert into TEMP_SERVICE_CONTACTS select * from SERVICE_CONTACTS")
            db.execSQL("drop table if exists SERVICE_CONTACTS")
            db.execSQL("alter table TEMP_SERVICE_CONTACTS rename to SERVICE_CONTACTS")

            ///MESSAGES
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "PEER_ID", "''", "PEER_ID"))
            // The message fill uses type-specific values: 0.0 for the coordinates and PROGRESS, -1
            // for STATE, SERVICE_TYPE, FILE_SIZE and STICKER_ID, 'drotr' for AUTHOR, and 1 for
            // TYPE and FREE.
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "LATITUDE", "0.0", "LATITUDE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "LONGITUDE", "0.0", "LONGITUDE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "SENDER_LOGIN", "''", "SENDER_LOGIN"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "RECEIVER_LOGIN", "''", "RECEIVER_LOGIN"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "ORIGINAL_TEXT", "''", "ORIGINAL_TEXT"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "TRANSLATED_TEXT", "''", "TRANSLATED_TEXT"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "DIRECTION", "''", "DIRECTION"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "CONTACT_DISPLAY_NAME", "''", "CONTACT_DISPLAY_NAME"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "DATE", "''", "DATE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "DISPLAYED", "0", "DISPLAYED"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "STATE", "-1", "STATE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "SERVICE_TYPE", "-1", "SERVICE_TYPE"))
            // A message with a NULL TYPE becomes type 1 here, so readMessageContents later packs
            // it as a link.
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "TYPE", "1", "TYPE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "EXTENSION", "''", "EXTENSION"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "PREVIEW_LINK_IMAGE", "''", "PREVIEW_LINK_IMAGE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "PREVIEW_LINK_DESCRIPTION", "''", "PREVIEW_LINK_DESCRIPTION"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "PREVIEW_LINK_URL", "''", "PREVIEW_LINK_URL"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "PREVIEW_LINK_HOST", "''", "PREVIEW_LINK_HOST"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "FILE_NAME", "''", "FILE_NAME"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "FILE_SIZE", "-1", "FILE_SIZE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "FILE_PATH", "''", "FILE_PATH"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "PROGRESS", "0.0", "PROGRESS"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "AUTHOR", "'drotr'", "AUTHOR"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "FREE", "1", "FREE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "STICKER_ID", "-1", "STICKER_ID"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "BOX_NAME", "''", "BOX_NAME"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "PRICE", "0", "PRICE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "AUTO_REPLY_TIME", "0", "AUTO_REPLY_TIME"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "CALL_DURATION", "0", "CALL_DURATION"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_TITLE", "''", "NOTIF_TITLE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_HEADER", "''", "NOTIF_HEADER"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_TEXT", "''", "NOTIF_TEXT"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_PIC_MAIN", "''", "NOTIF_PIC_MAIN"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_BTN_TITLE", "''", "NOTIF_BTN_TITLE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_BTN_URL", "''", "NOTIF_BTN_URL"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_TRANS_TITLE", "''", "NOTIF_TRANS_TITLE"))
            db.execSQL(String.format("UPDATE MESSAGES SET %s=%s WHERE %s IS NULL", "NOTIF_TRANS_MESS", "''", "NOTIF_TRANS_MESS"))

            // The final message layout keeps only the common fields, and all per-type columns move
            // into the content blob. peer_id references CHAT_ROOMS with cascade on delete. date
            // becomes INTEGER, and displayed and state are NOT NULL.
            db.execSQL("create table `TEMP_MESSAGES` " +
                    "(`packet_id` TEXT NOT NULL, `peer_id` TEXT NOT NULL DEFAULT '', `out` INTEGER NOT NULL," +
                    " `type` INTEGER NOT NULL, `content` BLOB, `sender_id` TEXT NOT NULL DEFAULT ''," +
                    " `receiver_id` TEXT NOT NULL DEFAULT '', `orig_txt` TEXT NOT NULL DEFAULT '', `trans_txt` TEXT NOT NULL DEFAULT '', " +
                    "`date` INTEGER NOT NULL DEFAULT 0, `displayed` INTEGER NOT NULL DEFAULT 0, " +
                    "`state` INTEGER NOT NULL, PRIMARY KEY(`packet_id`), FOREIGN KEY(`peer_id`) REFERENCES `CHAT_ROOMS`(`peer_id`) ON UPDATE NO ACTION ON DELETE CASCADE)")

            // DIRECTION maps to out: 'outgoing' gives 1, while 'incomming' and any other value
            // give 0. content stays NULL until migrateMessageContents runs.
            db.execSQL("insert into TEMP_MESSAGES (PACKET_ID, PEER_ID, SENDER_ID, RECEIVER_ID, ORIG_TXT," +
                    " TRANS_TXT, OUT, DATE, DISPLAYED, STATE, TYPE)" +
                    " select PACKET_ID as msg_id, PEER_ID, SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT," +
                    " CASE DIRECTION WHEN 'outgoing' THEN 1 " +
                    "WHEN 'incomming' THEN 0 ELSE 0 END OUT," +
                    " DATE, DISPLAYED, STATE, TYPE from MESSAGES")

            // Must run after TEMP_MESSAGES has its rows, because it updates them by packet id. It
            // must also run before the old MESSAGES is dropped, because it reads the per-type
            // columns from there.
            migrateMessageContents(db)

            db.execSQL("drop table if exists `MESSAGES`")
            db.execSQL("alter table `TEMP_MESSAGES` rename to `MESSAGES`")
            // Indexes are created after the rename, since the old table's indexes were dropped
            // with it.
            db.execSQL("CREATE UNIQUE INDEX `index_MESSAGES_packet_id` ON `MESSAGES` (`packet_id`)")
            db.execSQL("CREATE  INDEX `index_MESSAGES_peer_id` ON `MESSAGES` (`peer_id`)")


        }
    }

    private val migration44To45: Migration = object : Migration(44, 45) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Rebuilds MESSAGES with the same columns but without the foreign key to CHAT_ROOMS,
            // so a message no longer requires a matching room row.
            db.execSQL("create table `TEMP_MESSAGES` " +
                    "(`packet_id` TEXT NOT NULL, `peer_id` TEXT NOT NULL DEFAULT '', `out` INTEGER NOT NULL," +
                    " `type` INTEGER NOT NULL, `content` BLOB, `sender_id` TEXT NOT NULL DEFAULT ''," +
                    " `receiver_id` TEXT NOT NULL DEFAULT '', `orig_txt` TEXT NOT NULL DEFAULT '', `trans_txt` TEXT NOT NULL DEFAULT '', " +
                    "`date` INTEGER NOT NULL DEFAULT 0, `displayed` INTEGER NOT NULL DEFAULT 0, " +
                    "`state` INTEGER NOT NULL, PRIMARY KEY(`packet_id`))")

            // select * copies by position. This works because the column order matches the 43→44
            // layout exactly.
            db.execSQL("insert into TEMP_MESSAGES select * from MESSAGES")

            db.execSQL("drop table if exists `MESSAGES`")
            db.execSQL("alter table `TEMP_MESSAGES` rename to `MESSAGES`")
            // Both indexes are recreated under the same names, because dropping the old table
            // removed them.
            db.execSQL("CREATE UNIQUE INDEX `index_MESSAGES_packet_id` ON `MESSAGES` (`packet_id`)")
            db.execSQL("CREATE  INDEX `index_MESSAGES_peer_id` ON `MESSAGES` (`peer_id`)")
        }
    }

    /**
     * Serializes each contact's extra languages with LangsSerializer and writes the result into
     * the CONTENT column of the USERS row with that login. Nothing is written when the reader
     * returns null.
     */
    private fun migrateContactLanguages(db: SupportSQLiteDatabase) {
        val contactsLangs = readContactLanguages(db)

        if (contactsLangs != null) {
            for ((servLogin, langsModel) in contactsLangs) {
                val data = LangsSerializer.serialize(langsModel)

                val cv = ContentValues(1)
                cv.put("CONTENT", data)
                // USER_ID is declared with NOCASE, so the match ignores case. A login with no
                // USERS row updates nothing, and nothing reports it.
                db.update("USERS", SQLiteDatabase.CONFLICT_REPLACE, cv, "USER_ID = ?", arrayOf(servLogin))
            }
        }
    }

    /**
     * Groups the rows of CONTACTS_AND_ADDITION_LANGUAGES by login, keeping cursor order. Example:
     * ('u1', 'de'), ('u1', 'fr'), ('u2', 'es') give u1 → [de, fr] and u2 → [es]. Returns null for
     * an empty table.
     */
    private fun readContactLanguages(db: SupportSQLiteDatabase) : HashMap<String, LangsSerializer.LangsModel>? {
        val c = db.query("select * from CONTACTS_AND_ADDITION_LANGUAGES", null)

        var map: HashMap<String, LangsSerializer.LangsModel>? = null

        try {
            if (c.count == 0) {
                return null
            }

            // The map is created before the loop, so an exception partway through still returns
            // the logins read so far. The rest are lost, but the migration does not fail.
            map = HashMap(c.count)
            while (c.moveToNext()) {
                val contactLogin = c.getString(c.getColumnIndex("CONTACT_LOGIN"))
                val contactLang = c.getString(c.getColumnIndex("LANGUAGE"))

                if (map.containsKey(contactLogin)) {
                    map[contactLogin]!!.additionalLangs.add(contactLang)
                } else {
                    val addLangs = mutableListOf<String>()
                    addLangs.add(contactLang)

                    map[contactLogin] = LangsSerializer.LangsModel(addLangs)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The cursor is closed on every path, including the early return for an empty table.
            c.close()
        }
        return map
    }

    /**
     * Takes the per-packet blobs built from the old MESSAGES and writes each one into the content
     * column of the TEMP_MESSAGES row with that packet id. A message whose type has no branch in
     * the reader keeps content NULL.
     */
    private fun migrateMessageContents(db: SupportSQLiteDatabase) {
        val contents = readMessageContents(db)

        if(contents != null) {
            for ((packetId, content) in contents) {
                val cv = ContentValues(1)
                cv.put("CONTENT", content)
                db.update("TEMP_MESSAGES", SQLiteDatabase.CONFLICT_REPLACE, cv, "PACKET_ID = ?", arrayOf(packetId))
            }
        }
    }


    /**
     * Reads every row of the old MESSAGES and, based on the old TYPE code, serializes the columns
     * that type used into one blob keyed by PACKET_ID. A type listed in no branch gets no entry.
     * Returns null for an empty table; after an exception, returns the entries built so far.
     */
    private fun readMessageContents(db: SupportSQLiteDatabase): HashMap<String, ByteArray>? {
        var contents: HashMap<String, ByteArray>? = null
        val c = db.query("select * from MESSAGES", null)
        try {
            if (c.count == 0) {
                return null
            }
            contents = HashMap(c.count)
            while (c.moveToNext()) {
                val oldPacketId = c.getString(c.getColumnIndex("PACKET_ID"))
                // old message type codes
                when (c.getInt(c.getColumnIndex("TYPE"))) {
                    // Types 1 and 4 become a link model built from the four PREVIEW_LINK_ columns
                    // plus AUTO_REPLY_TIME.
                    1, 4 -> {
                        val description = c.getString(c.getColumnIndex("PREVIEW_LINK_DESCRIPTION"))
                        val imgSourceUrl = c.getString(c.getColumnIndex("PREVIEW_LINK_URL"))
                        val host = c.getString(c.getColumnIndex("PREVIEW_LINK_HOST"))
                        val mediaSourceUrl = c.getString(c.getColumnIndex("PREVIEW_LINK_IMAGE"))
                        val autoReplyTime = c.getLong(c.getColumnIndex("AUTO_REPLY_TIME"))
                        val link = LinkSerializer.LinkModel(mediaSourceUrl, description, imgSourceUrl, host, autoReplyTime)
                        contents[oldPacketId] = LinkSerializer.serialize(link)
                    }
                    // These eight types share the file layout: name, size and path, plus the
                    // EXTENSION column passed as b64location.
                    2, 5, 7, 8, 12, 13, 14, 15 -> {
                        //File info
                        val fileName = c.getString(c.getColumnIndex("FILE_NAME"))
                        val fileSize = c.getLong(c.getColumnIndex("FILE_SIZE"))
                        val filePath = c.getString(c.getColumnIndex("FILE_PATH"))
                        val b64location = c.getString(c.getColumnIndex("EXTENSION"))
                        val fileInfo = FileInfoCodec.FileInfo(fileName, fileSize, filePath, b64location)
                        contents[oldPacketId] = FileInfoCodec.encode(fileInfo)
                    }
                    // Types 3 and 6 keep only CALL_DURATION.
                    3, 6 -> {
                        val callDuration = c.getLong(c.getColumnIndex("CALL_DURATION"))
                        val call = CallDurationCodec.CallDuration(callDuration)
                        contents[oldPacketId] = CallDurationCodec.encode(call)
                    }
                    // Types 10 and 11 keep the coordinates; the fill step turned NULL coordinates
                    // into 0.0.
                    10, 11 -> {
                        val latitude = c.getDouble(c.getColumnIndex("LATITUDE"))
                        val longitude = c.getDouble(c.getColumnIndex("LONGITUDE"))
                        val location = LocationCodec.Location2(latitude, longitude)
                        contents[oldPacketId] = LocationCodec.encode(location)
                    }
                    // PRICE is read as a double, FREE equal to 1 maps to true, and AUTHOR is
                    // passed as boxId.
                    17, 18 -> {
                        val stickerId = c.getInt(c.getColumnIndex("STICKER_ID"))
                        val boxName = c.getString(c.getColumnIndex("BOX_NAME"))
                        val price = c.getDouble(c.getColumnIndex("PRICE"))
                        val free = c.getInt(c.getColumnIndex("FREE")) == 1
                        val boxId = c.getString(c.getColumnIndex("AUTHOR"))
                        val stickerModel = StickerSerializer.StickerModel2(stickerId, boxName, price, free, boxId)
                        contents[oldPacketId] = StickerSerializer.serialize(stickerModel)
                    }
                    22 -> {
                        val title = c.getString(c.getColumnIndex("NOTIF_TITLE"))
                        val transTitle = c.getString(c.getColumnIndex("NOTIF_TRANS_TITLE"))
                        val header = c.getString(c.getColumnIndex("NOTIF_HEADER"))
                        val text = c.getString(c.getColumnIndex("NOTIF_TEXT"))
                        val transText = c.getString(c.getColumnIndex("NOTIF_TRANS_MESS"))
                        val buttonTitle = c.getString(c.getColumnIndex("NOTIF_BTN_TITLE"))
                        val mainPicUrl = c.getString(c.getColumnIndex("NOTIF_PIC_MAIN"))
                        val buttonUrl = c.getString(c.getColumnIndex("NOTIF_BTN_URL"))

                        // The seventh argument is always an empty string; the other eight come
                        // from the NOTIF_ columns.
                        val notificationMessage = NotificationCodec.NotificationInfo(title, transTitle, header, text, transText, buttonTitle, "", mainPicUrl, buttonUrl)
                        contents[oldPacketId] = NotificationCodec.encode(notificationMessage)
                    }
                    23, 24 -> {
                        // Types 23 and 24 rebuild a contact from MSG_CONTACT and MSG_PHONE_EMAILS,
                        // both looked up by this packet id. The inner cursor is closed even if
                        // encoding throws.
                        val c2 = db.query("SELECT * FROM MSG_CONTACT WHERE MSG_CONTACT_PACKET_ID = ?", arrayOf(oldPacketId))
                        try {
                            val hasRow = c2.moveToFirst()
                            // Without a MSG_CONTACT row, jid and name fall back to empty strings,
                            // while the phone and email lists can still be filled.
                            val jid = if (hasRow) c2.getString(c2.getColumnIndex("MSG_CONTACT_JID")) ?: "" else ""
                            val name = if (hasRow) c2.getString(c2.getColumnIndex("MSG_CONTACT_NAME")) ?: "" else ""
                            val emails = loadEmails(db, oldPacketId)
                            val phones = loadPhones(db, oldPacketId)
                            val contact = ContactCodec.ContactInfo(jid, name, emails, phones)
                            contents[oldPacketId] = ContactCodec.encode(contact)
                        } finally {
                            c2.close()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure on any row ends the loop. Earlier rows keep their entries, that row and
            // all later ones get no content, and the migration carries on.
            e.printStackTrace()
        } finally {
            c.close()
        }
        return contents
    }

    /**
     * Collects the EMAIL values stored for one packet id, in cursor order. Returns an empty list
     * when there are none.
     */
    private fun loadEmails(db: SupportSQLiteDatabase, oldPacketId: String): ArrayList<String> {
        val emails = ArrayList<String>()
        val c2 = db.query("select MSG_PHONE_EMAILS_VALUE from MSG_PHONE_EMAILS where MSG_PHONE_EMAILS_VALUE_TYPE  = ? and MSG_PHONE_EMAILS_PACKET_ID = ?", arrayOf("EMAIL", oldPacketId))
        try {
            while (c2.moveToNext()) {
                emails.add(c2.getString(c2.getColumnIndex("MSG_PHONE_EMAILS_VALUE")))
            }
        } finally {
            c2.close()
        }
        return emails
    }

    /**
     * Same query as loadEmails, but for rows typed PHONE.
     */
    private fun loadPhones(db: SupportSQLiteDatabase, oldPacketId: String): ArrayList<String> {
        val phones = ArrayList<String>()
        val c2 = db.query("select MSG_PHONE_EMAILS_VALUE from MSG_PHONE_EMAILS where MSG_PHONE_EMAILS_VALUE_TYPE  = ? and MSG_PHONE_EMAILS_PACKET_ID = ?", arrayOf("PHONE", oldPacketId))
        try {
            while (c2.moveToNext()) {
                phones.add(c2.getString(c2.getColumnIndex("MSG_PHONE_EMAILS_VALUE")))
            }
        } finally {
            c2.close()
        }
        return phones
    }

}
