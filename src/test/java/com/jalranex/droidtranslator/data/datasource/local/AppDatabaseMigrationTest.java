/*
 * Robolectric tests that write an SQLite file in an older schema, stamp its version, and hand it
 * to AppRoomDatabase.applyMigrations so Room runs every migration from that version up. Each test
 * goes through openAfter, which stores the app-wide database in the shared field before replacing
 * it with the migrated one. The @After hook uses that field to close the migrated database and put
 * the stored one back. Assertions read messages through the DAO plus MessageMapper, and read other
 * tables with raw queries that row flattens into pipe-joined strings.
 */
package com.jalranex.droidtranslator.data.datasource.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalranex.droidtranslator.data.datasource.local.dao.MessageDao;
import com.jalranex.droidtranslator.data.mapper.MessageMapper;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.LocationMessage;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app's Room database (opened by AppRoomDatabase.applyMigrations, as DROTRApp opens it) takes a database
 * left by an older app version through DatabaseMigrations2 / DatabaseMigrations to the current schema, keeping its
 * rows. Version 43 is the last schema of the pre-Room tables (ACCOUNTS, CONTACTS, old MESSAGES): 43->44 moves them
 * into the Room tables, packing each message kind's columns into its content; 44->45, 45->46, 46->47 follow.
 * <p>
 * The messages are read with the DAO of the database applyMigrations opened and the app's MessageMapper, which is
 * what MessageRepository does; the repository itself keeps the DAO of the first database of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseMigrationTest {

    /** The version-43 tables, as the migrations up to 43 leave them. */
    private static final String[] SCHEMA_43 = {
            "create table ACCOUNTS (_id integer primary key autoincrement, SKYPE_LOGIN text, NICKNAME text, GENDER text,"
                    + " LANGUAGE text, PHONE text, SKYPE text, STATUS text, REGISTRATION_STATUS text, BIRTHDATE text,"
                    + " COUNTRY text, ABOUT text, HIDDEN integer default 0, AVATAR_LAST_UPDATED_TIME integer default 0)",
            "create table CONTACTS (_id integer primary key autoincrement, DISPLAY_NAME text not null, SKYPE_LOGIN text not null,"
                    + " PHOTO blob, AVATAR_LAST_UPDATED_TIME integer, GENDER text, LANGUAGE text, PHONE text, SKYPE text, STATUS text,"
                    + " ACCOUNT text not null, STATE integer default 0, TRANS_STATE integer default 1, CALL_TRANS_STATE integer default 1,"
                    + " BIRTHDATE text, COUNTRY text, ABOUT text, UPDATE_DATE datetime, OS text, EMAIL text,"
                    + " NOTIFICATIONS_DISABLED integer default 1, FILES_DISABLED integer default 1, CALLS_DISABLED integer default 1,"
                    + " unique (SKYPE_LOGIN COLLATE NOCASE, ACCOUNT) on conflict ignore)",
            "create table CONTACTS_AND_ADDITION_LANGUAGES (_id integer primary key autoincrement, CONTACT_LOGIN text, LANGUAGE text)",
            "create table CHAT_ROOMS (PEER_ID text primary key, OWNER text, TYPE text, NAME text, DESCR text, ACCOUNT text not null,"
                    + " LAST_MSG_ID text, UNREAD_COUNT integer default 0, unique (PEER_ID) on conflict replace)",
            "CREATE INDEX crIdx ON CHAT_ROOMS(PEER_ID)",
            "create table CHATS_AND_CONTACTS (_id integer primary key autoincrement, CONTACT_ID text, PEER_ID text,"
                    + " ROLE text default 'member', unique (CONTACT_ID, PEER_ID) on conflict replace)",
            "create table PHONES_EMAILS (_id integer primary key autoincrement, CONTACT_LOGIN text, VALUE text, VALUE_TYPE text, TYPE text default '')",
            "create table CALL_INVITES (CALL_ID text primary key, TYPE text, unique (CALL_ID) on conflict replace)",
            "create table YOUGIVER_PROFILE (_id integer primary key autoincrement, NAME text, COUNTRY text, CITY text, ADDRESS text, PHONE text)",
            "create table SERVICE_CONTACTS (jid integer primary key)",
            "create table MSG_CONTACT (MSG_CONTACT_PACKET_ID text primary key, MSG_CONTACT_PEER_ID text, MSG_CONTACT_NAME text, MSG_CONTACT_JID text)",
            "create table MSG_PHONE_EMAILS (_id integer primary key autoincrement, MSG_PHONE_EMAILS_PACKET_ID text,"
                    + " MSG_PHONE_EMAILS_PEER_ID text, MSG_PHONE_EMAILS_VALUE text, MSG_PHONE_EMAILS_VALUE_TYPE text)",
            "create table MESSAGES (PACKET_ID text primary key, PEER_ID text, LATITUDE real, LONGITUDE real, SENDER_LOGIN text,"
                    + " RECEIVER_LOGIN text, ORIGINAL_TEXT text, TRANSLATED_TEXT text, DIRECTION text, CONTACT_DISPLAY_NAME text,"
                    + " DATE text, DISPLAYED integer default -1, STATE integer default -1, SERVICE_TYPE integer default -1, TYPE integer,"
                    + " EXTENSION text, PREVIEW_LINK_IMAGE text, PREVIEW_LINK_DESCRIPTION text, PREVIEW_LINK_URL text, PREVIEW_LINK_HOST text,"
                    + " FILE_NAME text, FILE_SIZE integer, FILE_PATH text, PROGRESS float, AUTHOR text default 'drotr', FREE integer default 1,"
                    + " STICKER_ID integer, BOX_NAME text, PRICE integer default 0, CALL_DURATION integer default 0, UPDATE_DATE datetime,"
                    + " AUTO_REPLY_TIME integer, NOTIF_TITLE text, NOTIF_HEADER text, NOTIF_TEXT text, NOTIF_PIC_MAIN text,"
                    + " NOTIF_BTN_TITLE text, NOTIF_BTN_URL text, NOTIF_TRANS_TITLE text, NOTIF_TRANS_MESS text, unique (PACKET_ID) on conflict ignore)",
    };

    /**
     * One row per older table the migrations must carry over: an account, a contact with mixed
     * *_DISABLED flags, a room with its contact link, three messages of different kinds (m1 with
     * link-preview columns, m2 with coordinates, m3 pointing at a MSG_CONTACT row), and a profile
     * without an account column.
     */
    private static final String[] ROWS_43 = {
            "insert into ACCOUNTS (SKYPE_LOGIN, NICKNAME, GENDER, LANGUAGE, COUNTRY, STATUS) values ('me', 'Me', 'm', 'en', 'US', '')",
            "insert into CONTACTS (DISPLAY_NAME, SKYPE_LOGIN, LANGUAGE, ACCOUNT, STATE, NOTIFICATIONS_DISABLED, FILES_DISABLED, CALLS_DISABLED)"
                    + " values ('Bob', 'bob', 'de', 'me', 1, 1, 0, 0)",
            "insert into CHAT_ROOMS (PEER_ID, OWNER, TYPE, ACCOUNT, LAST_MSG_ID, UNREAD_COUNT) values ('bob', 'bob', 'ONE_TO_ONE', 'me', 'm2', 1)",
            "insert into CHATS_AND_CONTACTS (CONTACT_ID, PEER_ID) values ('bob', 'bob')",
            "insert into MESSAGES (PACKET_ID, PEER_ID, SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, DATE,"
                    + " DISPLAYED, STATE, TYPE, PREVIEW_LINK_IMAGE, PREVIEW_LINK_DESCRIPTION, PREVIEW_LINK_URL, PREVIEW_LINK_HOST) values"
                    + " ('m1', 'bob', 'bob', 'me', 'Hallo', '[en] Hallo', 'incomming', 1500000000000, 1, 2, 1,"
                    + " 'https://ex.org/a.png', 'A page', 'https://ex.org/a', 'ex.org')",
            "insert into MESSAGES (PACKET_ID, PEER_ID, SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, DATE,"
                    + " DISPLAYED, STATE, TYPE, LATITUDE, LONGITUDE) values ('m2', 'bob', 'me', 'bob', 'location', '', 'outgoing',"
                    + " 1500000001000, 1, 1, 11, 52.5, 13.4)",
            "insert into MESSAGES (PACKET_ID, PEER_ID, SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, DATE,"
                    + " DISPLAYED, STATE, TYPE) values ('m3', 'bob', 'bob', 'me', '', '', 'incomming', 1500000002000, 1, 2, 23)",
            "insert into MSG_CONTACT (MSG_CONTACT_PACKET_ID, MSG_CONTACT_PEER_ID, MSG_CONTACT_NAME, MSG_CONTACT_JID) values ('m3', 'bob', 'Carl', 'carl')",
            "insert into YOUGIVER_PROFILE (NAME, COUNTRY, CITY, ADDRESS, PHONE) values ('Me', 'DE', 'Kiel', 'Harbour Street 12', '431')",
    };

    @Test
    public void version43DatabaseMigratesToTheCurrentSchemaKeepingItsRows() {
        // Must run before any DAO call, because openAfter replaces the database that
        // AppRoomDatabase.Companion hands out.
        AppRoomDatabase db = openAfter(43, SCHEMA_43, ROWS_43);
        // The DAO comes from the migrated database itself, not from MessageRepository, which still
        // holds the JVM's first database.
        MessageDao messages = db.messageDao();

        // findMessage returns the stored entity; the mapper picks the model class from it, so the
        // instanceof check also proves the type column survived 43->44.
        AbstractMessage text = MessageMapper.INSTANCE.toMessage(messages.findMessage("m1"));
        assertTrue(text instanceof TextMessage);
        // The old DIRECTION value is spelled 'incomming'; the migration must still map it to
        // Incoming.
        assertEquals(AbstractMessage.Direction.Incoming, text.getDirection());
        assertEquals("bob", text.getPeerId());
        assertEquals("Hallo", text.getOriginalText());
        assertEquals("[en] Hallo", text.getTranslatedText());
        // the link preview's columns land in the fields of the same names
        TextMessage link = (TextMessage) text;
        // Joining the four getters into one string lets a single assertion show every preview
        // field at once when one of them is wrong.
        assertEquals("https://ex.org/a.png|A page|https://ex.org/a|ex.org", link.getLinkPreviewImage() + "|"
                + link.getLinkPreviewDescription() + "|" + link.getLinkPreviewUrl() + "|" + link.getLinkHost());

        // a shared contact keeps the contact's own jid and name
        SendContactMessage contact = (SendContactMessage) MessageMapper.INSTANCE.toMessage(messages.findMessage("m3"));
        // m3 was sent by the chat peer, yet the expected jid and name are those of its MSG_CONTACT
        // row, so the shared contact must be read from that side table and not from the message's
        // sender.
        assertEquals("carl|Carl", contact.getContactJid() + "|" + contact.getName());

        // m2 carried no text, only LATITUDE and LONGITUDE, so it only passes if those columns were
        // packed into the location content.
        AbstractMessage location = MessageMapper.INSTANCE.toMessage(messages.findMessage("m2"));
        assertTrue(location instanceof LocationMessage);
        assertEquals(AbstractMessage.Direction.Outgoing, location.getDirection());
        // Delta 0: the coordinates must come back as the exact doubles that were stored.
        assertEquals(52.5, ((LocationMessage) location).getLatitude(), 0);
        assertEquals(13.4, ((LocationMessage) location).getLongitude(), 0);

        // contacts and the account became USERS (flags inverted, 45->46 turns call translation on), rooms gained a draft
        assertEquals("Bob|de|0|1|1|1|0", row(db, "select full_name, primary_language, notifications_enabled, files_enabled,"
                + " calls_enabled, call_translation_enabled, is_owner from USERS where user_id = 'bob'"));
        // The preceding assertion traces the inversion: NOTIFICATIONS_DISABLED 1 gives
        // notifications_enabled 0, while FILES_DISABLED 0 and CALLS_DISABLED 0 give 1 and 1. The
        // account row instead becomes a USERS row with is_owner 1.
        assertEquals("Me|1|3", row(db, "select full_name, is_owner, state from USERS where user_id = 'me'"));
        // The trailing empty field is the new draft column. row prints a SQL NULL as "null", so
        // this expects an empty string rather than a missing value.
        assertEquals("ONE_TO_ONE|bob|m2|1|", row(db, "select type, owner_id, last_msg_id, unread_count, draft from CHAT_ROOMS where peer_id = 'bob'"));
        // The role was never inserted; 'member' is the default of the version-43 column and must
        // carry over into CHATS_AND_USERS.
        assertEquals("bob|member", row(db, "select user_id, role from CHATS_AND_USERS where peer_id = 'bob'"));
        // count(*) always yields one row, so row cannot fail here; the check only needs
        // MISSED_CALLS to exist and start empty.
        assertEquals("0", row(db, "select count(*) from MISSED_CALLS"));
        // the YouGiver profile is kept, now under the account
        assertEquals("Me|DE|Kiel|Harbour Street 12|431", row(db, "select name, country, city, address, phone from YOUGIVER_PROFILE where account_id = 'me'"));
    }

    /** A version-28 database: 28->29 keys the rooms by contact, and 31->32 must not key them again. */
    @Test
    public void version28DatabaseKeepsItsChatRoom() {
        // The version-28 layout keys rooms by an integer _id with ROOM_ID, and links contacts and
        // messages to rooms by integer CHAT_ID. The contact row gets _id 1 from autoincrement,
        // which the link row below depends on.
        AppRoomDatabase db = openAfter(28, new String[]{SCHEMA_43[0], SCHEMA_43[1],
                "create table CHAT_ROOMS (_id integer primary key autoincrement, ROOM_ID text, OWNER text, TYPE text, NAME text,"
                        + " DESCR text, ACCOUNT text not null, unique (_id) on conflict replace)",
                "create table CHATS_AND_CONTACTS (_id integer primary key autoincrement, CONTACT_ID integer, CHAT_ID integer,"
                        + " unique (CONTACT_ID, CHAT_ID) on conflict ignore)",
                "create table MESSAGES (_id integer primary key autoincrement, ROOM text, SENDER_LOGIN text, RECEIVER_LOGIN text,"
                        + " ORIGINAL_TEXT text, TRANSLATED_TEXT text, DIRECTION text, CONTACT_DISPLAY_NAME text, DATE text,"
                        + " STATE integer default -1, PACKET_ID text, UPDATE_DATE datetime, TYPE integer, FILE_NAME text, FILE_SIZE integer,"
                        + " PROGRESS float, FILE_PATH text, EXTENSION text, PREVIEW_LINK_IMAGE text, PREVIEW_LINK_DESCRIPTION text,"
                        + " PREVIEW_LINK_URL text, CHAT_ID integer, LONGITUDE real, LATITUDE real, PREVIEW_LINK_HOST text,"
                        + " CALL_DURATION integer default 0, DISPLAYED integer default -1)",
        }, new String[]{ROWS_43[0], ROWS_43[1],
                "insert into CHAT_ROOMS (_id, ROOM_ID, TYPE, OWNER, ACCOUNT) values (7, '', 'ONE_TO_ONE', 'bob', 'me')",
                "insert into CHATS_AND_CONTACTS (CONTACT_ID, CHAT_ID) values (1, 7)",
                "insert into MESSAGES (CHAT_ID, PACKET_ID, SENDER_LOGIN, RECEIVER_LOGIN, ORIGINAL_TEXT, TRANSLATED_TEXT, DIRECTION, DATE,"
                        + " DISPLAYED, STATE, TYPE) values (7, 'm1', 'bob', 'me', 'Hallo', '[en] Hallo', 'incomming', 1500000000000, 0, 2, 1)",
        });
        // Room 7 is linked to contact 1, so after 28->29 it must be found under the contact's
        // login. Its one message, m1, has DISPLAYED 0, and the test expects it to surface as
        // last_msg_id with an unread count of 1.
        assertEquals("ONE_TO_ONE|m1|1", row(db, "select type, last_msg_id, unread_count from CHAT_ROOMS where peer_id = 'bob'"));
        // m1 only knew CHAT_ID 7; the expected peer id shows the message was re-keyed along with
        // its room.
        assertEquals("bob", MessageMapper.INSTANCE.toMessage(db.messageDao().findMessage("m1")).getPeerId());
    }

    /**
     * Lays out the database an older app version left behind and opens it with the app's applyMigrations, as DROTRApp
     * does: Room runs the migrations and checks the schema on first use. The host keeps one AppRoomDatabase per JVM
     * (TestDROTRApp), so this one lives in its own folder and the shared one is given back after the test.
     */
    private AppRoomDatabase openAfter(int version, String[] schema, String[] rows) {
        // The file goes into its own app folder so the default database path, which the shared
        // database uses, is left untouched.
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getDir("older-install", Context.MODE_PRIVATE), "APP_DATA");
        // try-with-resources closes the handle before Room opens the same file, so the schema,
        // rows and version are all on disk first.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            for (String sql : schema) old.execSQL(sql);
            for (String sql : rows) old.execSQL(sql);
            // setVersion writes SQLite's user_version, which Room reads to choose the first
            // migration to run.
            old.setVersion(version);
        }
        // Stored before applyMigrations replaces the app-wide instance, and it is what the @After
        // hook restores.
        shared = AppRoomDatabase.Companion.getDatabase();
        // Every database path the app asks for resolves inside the folder above, so the file
        // written there is the one Room opens.
        AppRoomDatabase.Companion.applyMigrations(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return new File(file.getParentFile(), name);
            }
        });
        // applyMigrations leaves the newly opened database in Companion, so this is the migrated
        // one.
        return AppRoomDatabase.Companion.getDatabase();
    }

    private AppRoomDatabase shared;

    @After
    public void giveBackTheSharedDatabase() {
        if (shared != null) {
            // Closes the migrated database first, so its file handle is not left open once the
            // shared one is back.
            AppRoomDatabase.Companion.getDatabase().close();
            AppRoomDatabase.Companion.setDatabase(shared);
        }
    }

    private static String row(AppRoomDatabase db, String sql) {
        try (Cursor c = db.query(sql, null)) {
            // Without a row, the assertion fails and shows the query, instead of failing later
            // when a column is read.
            assertTrue("no row for " + sql, c.moveToFirst());
            StringBuilder s = new StringBuilder();
            // Reads every column as a string and joins them with "|". A NULL column appends the
            // text "null", because the cursor returns null for it.
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
            return s.toString();
        }
    }
}
