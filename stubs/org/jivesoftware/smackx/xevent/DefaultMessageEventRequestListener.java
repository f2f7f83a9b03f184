// Stand-in for smack-legacy (org.igniterealtime.smack:smack-legacy 4.2.x, not served), XEP-0022 message events: working replacement.
package org.jivesoftware.smackx.xevent;

import org.jivesoftware.smack.SmackException;
import org.jxmpp.jid.Jid;

/**
 * Answers a delivery request with a delivered notification (the message has reached this client)
 * and leaves the other requests to subclasses.
 */
public class DefaultMessageEventRequestListener implements MessageEventRequestListener {
    @Override
    public void deliveredNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager)
            throws SmackException.NotConnectedException, InterruptedException {
        messageEventManager.sendDeliveredNotification(from, packetID);
    }

    @Override
    public void displayedNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager) {
    }

    @Override
    public void composingNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager) {
    }

    @Override
    public void offlineNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager) {
    }
}
