// Stand-in for smack-legacy (org.igniterealtime.smack:smack-legacy 4.2.x, not served), XEP-0022 message events: working replacement.
package org.jivesoftware.smackx.xevent;

import org.jivesoftware.smack.SmackException;
import org.jxmpp.jid.Jid;

/** Hears a peer ask for events about a message it sent (from, that message's id). */
public interface MessageEventRequestListener {
    void deliveredNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager)
            throws SmackException.NotConnectedException, InterruptedException;

    void displayedNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager);

    void composingNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager);

    void offlineNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager);
}
