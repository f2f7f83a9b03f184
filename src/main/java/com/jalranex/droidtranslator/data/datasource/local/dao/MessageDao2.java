package com.jalranex.droidtranslator.data.datasource.local.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.jalranex.droidtranslator.data.datasource.local.entity2.Message2;

import java.util.ArrayList;
import java.util.List;

public class MessageDao2 extends MessageDao
{
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    private final SharedSQLiteStatement deleteByPacketIdStatement;

    private final SharedSQLiteStatement deleteByPeerIdStatement;

    private final SharedSQLiteStatement updateLastMsgIdFromPeerStatement;

    private final SharedSQLiteStatement updateLastMsgIdStatement;

    private final SharedSQLiteStatement incrementUnreadCountStatement;

    private final SharedSQLiteStatement decrementUnreadCountStatement;

    private final SharedSQLiteStatement resetUnreadCountsStatement;

    private final SharedSQLiteStatement updateTransAndOrigTxtStatement;

    private final SharedSQLiteStatement updateTransTxtStatement;

    private final SharedSQLiteStatement updateContentStatement;

    private final SharedSQLiteStatement updateStateStatement;

    private final SharedSQLiteStatement markOutgoingDisplayedStatement;

    private final SharedSQLiteStatement updateDisplayedStatement;

    private final SharedSQLiteStatement updateDisplayedStateContentStatement;

    private final SharedSQLiteStatement updateDisplayedStateStatement;

    public MessageDao2(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Message2>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Message2 entity) {
                if (entity.getPacketId() == null) {
                    statement.bindNull(1);
                }
                else {
                    statement.bindString(1, entity.getPacketId());
                }
                if (entity.getPeerId() == null) {
                    statement.bindNull(2);
                }
                else {
                    statement.bindString(2, entity.getPeerId());
                }
                statement.bindLong(3, entity.isOut() ? 1L : 0L);
                statement.bindLong(4, (long)entity.getType());
                if (entity.getContent() == null) {
                    statement.bindNull(5);
                }
                else {
                    statement.bindBlob(5, entity.getContent());
                }
                if (entity.getSenderId() == null) {
                    statement.bindNull(6);
                }
                else {
                    statement.bindString(6, entity.getSenderId());
                }
                if (entity.getReceiverId() == null) {
                    statement.bindNull(7);
                }
                else {
                    statement.bindString(7, entity.getReceiverId());
                }
                if (entity.getOrigTxt() == null) {
                    statement.bindNull(8);
                }
                else {
                    statement.bindString(8, entity.getOrigTxt());
                }
                if (entity.getTransTxt() == null) {
                    statement.bindNull(9);
                }
                else {
                    statement.bindString(9, entity.getTransTxt());
                }
                statement.bindLong(10, entity.getDate());
                statement.bindLong(11, entity.isDisplayed() ? 1L : 0L);
                statement.bindLong(12, (long)entity.getState());
            }

            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `MESSAGES`(`packet_id`,`peer_id`,`out`,`type`,`content`,`sender_id`,`receiver_id`,`orig_txt`,`trans_txt`,`date`,`displayed`,`state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Message2>(database) {
            @Override
            public void bind(final SupportSQLiteStatement statement, final Message2 entity) {
                if (entity.getPacketId() == null) {
                    statement.bindNull(1);
                }
                else {
                    statement.bindString(1, entity.getPacketId());
                }
                if (entity.getPeerId() == null) {
                    statement.bindNull(2);
                }
                else {
                    statement.bindString(2, entity.getPeerId());
                }
                statement.bindLong(3, entity.isOut() ? 1L : 0L);
                statement.bindLong(4, (long)entity.getType());
                if (entity.getContent() == null) {
                    statement.bindNull(5);
                }
                else {
                    statement.bindBlob(5, entity.getContent());
                }
                if (entity.getSenderId() == null) {
                    statement.bindNull(6);
                }
                else {
                    statement.bindString(6, entity.getSenderId());
                }
                if (entity.getReceiverId() == null) {
                    statement.bindNull(7);
                }
                else {
                    statement.bindString(7, entity.getReceiverId());
                }
                if (entity.getOrigTxt() == null) {
                    statement.bindNull(8);
                }
                else {
                    statement.bindString(8, entity.getOrigTxt());
                }
                if (entity.getTransTxt() == null) {
                    statement.bindNull(9);
                }
                else {
                    statement.bindString(9, entity.getTransTxt());
                }
                statement.bindLong(10, entity.getDate());
                statement.bindLong(11, entity.isDisplayed() ? 1L : 0L);
                statement.bindLong(12, (long)entity.getState());
                if (entity.getPacketId() == null) {
                    statement.bindNull(13);
                }
                else {
                    statement.bindString(13, entity.getPacketId());
                }
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `MESSAGES` SET `packet_id` = ?,`peer_id` = ?,`out` = ?,`type` = ?,`content` = ?,`sender_id` = ?,`receiver_id` = ?,`orig_txt` = ?,`trans_txt` = ?,`date` = ?,`displayed` = ?,`state` = ? WHERE `packet_id` = ?";
            }
        };
        this.deleteByPacketIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM messages WHERE packet_id = ?";
            }
        };
        this.deleteByPeerIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM messages WHERE peer_id = ?";
            }
        };
        this.updateLastMsgIdFromPeerStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET last_msg_id = (SELECT m.packet_id FROM messages m WHERE m.peer_id = ? ORDER BY m.rowid desc LIMIT 1) WHERE peer_id = ?";
            }
        };
        this.updateLastMsgIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET last_msg_id = ? WHERE peer_id = ?";
            }
        };
        this.incrementUnreadCountStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET UNREAD_COUNT = (UNREAD_COUNT + 1), last_msg_id = ? WHERE peer_id = ?";
            }
        };
        this.decrementUnreadCountStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET unread_count = (CASE WHEN unread_count > 0 THEN (unread_count - 1) ELSE 0 END) WHERE peer_id = (SELECT peer_id FROM messages WHERE packet_id = ? )";
            }
        };
        this.resetUnreadCountsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chat_rooms SET unread_count = (SELECT count(m.packet_id) FROM messages AS m WHERE m.peer_id = chat_rooms.peer_id AND (m.displayed != 1))";
            }
        };
        this.updateTransAndOrigTxtStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET trans_txt = ?, orig_txt = ? WHERE packet_id = ?";
            }
        };
        this.updateTransTxtStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET trans_txt = ? WHERE packet_id = ?";
            }
        };
        this.updateContentStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET content = ? WHERE packet_id = ?";
            }
        };
        this.updateStateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET state = ? WHERE packet_id = ?";
            }
        };
        this.markOutgoingDisplayedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET state = 3, displayed = 1 WHERE peer_id = ? AND out = 1 AND (state = 1 OR state = 2) AND date < (SELECT date FROM messages WHERE packet_id = ?)";
            }
        };
        this.updateDisplayedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET displayed = ? WHERE packet_id = ?";
            }
        };
        this.updateDisplayedStateContentStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET state = ?, displayed = ?, content = ? WHERE packet_id = ?";
            }
        };
        this.updateDisplayedStateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE messages SET state = ?, displayed = ? WHERE packet_id = ?";
            }
        };
    }

    @Override
    public long insertMessage(final Message2 message) {
        this.database.beginTransaction();
        try {
            final long id = this.insertionAdapter.insertAndReturnId(message);
            this.database.setTransactionSuccessful();
            return id;
        }
        finally {
            this.database.endTransaction();
        }
    }

    // Runs the base implementation inside a single transaction.
    @Override
    public int countPending(final String packetId, final String text, final int value) {
        this.database.beginTransaction();
        try {
            int count = super.countPending(packetId, text, value);
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int countByPeer(final String packetId) {
        final SupportSQLiteStatement statement = this.deleteByPacketIdStatement.acquire();
        this.database.beginTransaction();
        try {
            if (packetId == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.deleteByPacketIdStatement.release(statement);
        }
    }

    @Override
    public int deleteByPeer(final String peerId) {
        final SupportSQLiteStatement statement = this.deleteByPeerIdStatement.acquire();
        this.database.beginTransaction();
        try {
            if (peerId == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, peerId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.deleteByPeerIdStatement.release(statement);
        }
    }

    @Override
    public int countByPacket(final String peerId, final String lastMsgId) {
        final SupportSQLiteStatement statement = this.updateLastMsgIdStatement.acquire();
        this.database.beginTransaction();
        try {
            if (lastMsgId == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, lastMsgId);
            }
            if (peerId == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, peerId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateLastMsgIdStatement.release(statement);
        }
    }

    @Override
    public int deleteByPacket(final String peerId, final String lastMsgId) {
        final SupportSQLiteStatement statement = this.incrementUnreadCountStatement.acquire();
        this.database.beginTransaction();
        try {
            if (lastMsgId == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, lastMsgId);
            }
            if (peerId == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, peerId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.incrementUnreadCountStatement.release(statement);
        }
    }

    @Override
    public int countUnread(final String packetId) {
        final SupportSQLiteStatement statement = this.decrementUnreadCountStatement.acquire();
        this.database.beginTransaction();
        try {
            if (packetId == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.decrementUnreadCountStatement.release(statement);
        }
    }

    @Override
    public int countAll() {
        final SupportSQLiteStatement statement = this.resetUnreadCountsStatement.acquire();
        this.database.beginTransaction();
        try {
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.resetUnreadCountsStatement.release(statement);
        }
    }

    @Override
    public int updateByPacket(final String packetId, final String origTxt, final String transTxt) {
        final SupportSQLiteStatement statement = this.updateTransAndOrigTxtStatement.acquire();
        this.database.beginTransaction();
        try {
            if (transTxt == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, transTxt);
            }
            if (origTxt == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, origTxt);
            }
            if (packetId == null) {
                statement.bindNull(3);
            }
            else {
                statement.bindString(3, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateTransAndOrigTxtStatement.release(statement);
        }
    }

    @Override
    public int markRead(final String packetId, final String transTxt) {
        final SupportSQLiteStatement statement = this.updateTransTxtStatement.acquire();
        this.database.beginTransaction();
        try {
            if (transTxt == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, transTxt);
            }
            if (packetId == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateTransTxtStatement.release(statement);
        }
    }

    @Override
    public int updatePayload(final String packetId, final byte[] content) {
        final SupportSQLiteStatement statement = this.updateContentStatement.acquire();
        this.database.beginTransaction();
        try {
            if (content == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindBlob(1, content);
            }
            if (packetId == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateContentStatement.release(statement);
        }
    }

    @Override
    public int countByPeerStatus(final String packetId, final int state) {
        final SupportSQLiteStatement statement = this.updateStateStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.bindLong(1, state);
            if (packetId == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateStateStatement.release(statement);
        }
    }

    @Override
    public int deleteByPair(final String peerId, final String packetId) {
        final SupportSQLiteStatement statement = this.markOutgoingDisplayedStatement.acquire();
        this.database.beginTransaction();
        try {
            if (peerId == null) {
                statement.bindNull(1);
            }
            else {
                statement.bindString(1, peerId);
            }
            if (packetId == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.markOutgoingDisplayedStatement.release(statement);
        }
    }

    @Override
    public int deleteByPeerStatus(final String packetId, final int displayed) {
        final SupportSQLiteStatement statement = this.updateDisplayedStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.bindLong(1, displayed);
            if (packetId == null) {
                statement.bindNull(2);
            }
            else {
                statement.bindString(2, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateDisplayedStatement.release(statement);
        }
    }

    @Override
    public int updatePayloadState(final String packetId, final boolean displayed, final int state, final byte[] content) {
        final SupportSQLiteStatement statement = this.updateDisplayedStateContentStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.bindLong(1, state);
            int displayedValue;
            if (displayed) {
                displayedValue = 1;
            }
            else {
                displayedValue = 0;
            }
            statement.bindLong(2, (long)displayedValue);
            if (content == null) {
                statement.bindNull(3);
            }
            else {
                statement.bindBlob(3, content);
            }
            if (packetId == null) {
                statement.bindNull(4);
            }
            else {
                statement.bindString(4, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateDisplayedStateContentStatement.release(statement);
        }
    }

    @Override
    public int updateReadState(final String packetId, final boolean displayed, final int state) {
        final SupportSQLiteStatement statement = this.updateDisplayedStateStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.bindLong(1, state);
            int displayedValue;
            if (displayed) {
                displayedValue = 1;
            }
            else {
                displayedValue = 0;
            }
            statement.bindLong(2, (long)displayedValue);
            if (packetId == null) {
                statement.bindNull(3);
            }
            else {
                statement.bindString(3, packetId);
            }
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
            this.updateDisplayedStateStatement.release(statement);
        }
    }

    @Override
    public String getPacketText(final String packetId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT PACKET_ID FROM messages WHERE packet_id = ?", 1);
        if (packetId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, packetId);
        }
        final Cursor cursor = this.database.query(query);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getAllMessages() {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM messages ", 0);
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getByPeerStatus(final String peerId, final int out) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE out = ? AND peer_id = ?", 2);
        query.bindLong(1, out);
        if (peerId == null) {
            query.bindNull(2);
        }
        else {
            query.bindString(2, peerId);
        }
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getRecentMessages(final int out) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE out = ?", 1);
        query.bindLong(1, out);
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Message2 findMessage(final String packetId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE packet_id = ? ", 1);
        if (packetId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, packetId);
        }
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            Message2 message;
            if (cursor.moveToFirst()) {
                message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                message.setDisplayed(cursor.getInt(displayedIndex) != 0);
                message.setState(cursor.getInt(stateIndex));
            }
            else {
                message = null;
            }
            return message;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Message2 findMessageByPacket(final String packetId, final String peerId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM messages WHERE packet_id = ? AND peer_id = ? ", 2);
        if (packetId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, packetId);
        }
        if (peerId == null) {
            query.bindNull(2);
        }
        else {
            query.bindString(2, peerId);
        }
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            Message2 message;
            if (cursor.moveToFirst()) {
                message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                message.setDisplayed(cursor.getInt(displayedIndex) != 0);
                message.setState(cursor.getInt(stateIndex));
            }
            else {
                message = null;
            }
            return message;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getByPeerLimit(final String peerId, final int limit) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT m.* FROM messages m WHERE peer_id = ? AND displayed = 1 ORDER BY rowid DESC LIMIT ?", 2);
        if (peerId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, peerId);
        }
        query.bindLong(2, limit);
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getMessagesForPeer(final String peerId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT m.* FROM messages m WHERE displayed != 1 AND peer_id = ? ORDER BY rowid DESC", 1);
        if (peerId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, peerId);
        }
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getUnsent() {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT m.* FROM messages m WHERE displayed != 1 AND out = 0 ORDER BY rowid desc", 0);
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getStarred(final String peerId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT m.* FROM messages m WHERE peer_id = ? AND (type = 7 or type = 8) ORDER BY rowid DESC", 1);
        if (peerId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, peerId);
        }
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public List<Message2> getMessagesSince(final String peerId, final long date, final int limit) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT m.* FROM messages m WHERE peer_id = ? AND rowid < (SELECT rowid FROM messages WHERE date = ? LIMIT 1) ORDER BY rowid DESC LIMIT ?", 3);
        if (peerId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, peerId);
        }
        query.bindLong(2, date);
        query.bindLong(3, limit);
        final Cursor cursor = this.database.query(query);
        try {
            final int packetIdIndex = cursor.getColumnIndexOrThrow("packet_id");
            final int peerIdIndex = cursor.getColumnIndexOrThrow("peer_id");
            final int outIndex = cursor.getColumnIndexOrThrow("out");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int contentIndex = cursor.getColumnIndexOrThrow("content");
            final int senderIdIndex = cursor.getColumnIndexOrThrow("sender_id");
            final int receiverIdIndex = cursor.getColumnIndexOrThrow("receiver_id");
            final int origTxtIndex = cursor.getColumnIndexOrThrow("orig_txt");
            final int transTxtIndex = cursor.getColumnIndexOrThrow("trans_txt");
            final int dateIndex = cursor.getColumnIndexOrThrow("date");
            final int displayedIndex = cursor.getColumnIndexOrThrow("displayed");
            final int stateIndex = cursor.getColumnIndexOrThrow("state");
            final ArrayList list = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                final Message2 message = new Message2();
                message.setPacketId(cursor.getString(packetIdIndex));
                message.setPeerId(cursor.getString(peerIdIndex));
                message.setOut(cursor.getInt(outIndex) != 0);
                message.setType(cursor.getInt(typeIndex));
                message.setContent(cursor.getBlob(contentIndex));
                message.setSenderId(cursor.getString(senderIdIndex));
                message.setReceiverId(cursor.getString(receiverIdIndex));
                message.setOrigTxt(cursor.getString(origTxtIndex));
                message.setTransTxt(cursor.getString(transTxtIndex));
                message.setDate(cursor.getLong(dateIndex));
                boolean displayed = false;
                if (cursor.getInt(displayedIndex) != 0) {
                    displayed = true;
                }
                message.setDisplayed(displayed);
                message.setState(cursor.getInt(stateIndex));
                list.add(message);
            }
            return (List<Message2>)list;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Integer getRetryCount(final String packetId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT state FROM messages WHERE packet_id = ?", 1);
        if (packetId == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, packetId);
        }
        final Cursor cursor = this.database.query(query);
        try {
            Integer value;
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getInt(0);
            }
            else {
                value = null;
            }
            return value;
        }
        finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public int deleteByIds(final List<String> packetIds) {
        final StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM messages WHERE packet_id in (");
        StringUtil.appendPlaceholders(builder, packetIds.size());
        builder.append(")");
        final SupportSQLiteStatement statement = this.database.compileStatement(builder.toString());
        int index = 1;
        for (final String packetId : packetIds) {
            if (packetId == null) {
                statement.bindNull(index);
            }
            else {
                statement.bindString(index, packetId);
            }
            ++index;
        }
        this.database.beginTransaction();
        try {
            final int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        }
        finally {
            this.database.endTransaction();
        }
    }
}
