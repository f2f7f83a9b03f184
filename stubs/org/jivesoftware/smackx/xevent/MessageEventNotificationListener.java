// Stand-in for smack-legacy (org.igniterealtime.smack:smack-legacy 4.2.x, not served), XEP-0022 message events: working replacement.
package org.jivesoftware.smackx.xevent;

import org.jxmpp.jid.Jid;

/** Hears a peer report an event about a message (from, the id of the message it is about). */
public interface MessageEventNotificationListener {
    void deliveredNotification(Jid from, String packetID);

    void displayedNotification(Jid from, String packetID);

    void composingNotification(Jid from, String packetID);

    void offlineNotification(Jid from, String packetID);

    void cancelledNotification(Jid from, String packetID);
}
