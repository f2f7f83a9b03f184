// Stand-in for smack-legacy (org.igniterealtime.smack:smack-legacy 4.2.x, not served), XEP-0022 message events: working replacement.
package org.jivesoftware.smackx.xevent;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.jivesoftware.smackx.xevent.provider.MessageEventProvider;
import org.jxmpp.jid.Jid;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * XEP-0022 message events on one connection. It listens (asynchronously) to incoming messages that
 * carry a jabber:x:event extension: a request (no id) goes to the request listeners, once per event
 * asked for, with the sender and the message's own id; a notification (with an id) goes to the
 * notification listeners, once per event reported, with the sender and the id it reports on, or to
 * cancelledNotification when it reports none.
 */
public final class MessageEventManager extends Manager {
    private static final Logger LOGGER = Logger.getLogger(MessageEventManager.class.getName());
    private static final Map<XMPPConnection, MessageEventManager> INSTANCES = new WeakHashMap<>();

    static {
        ProviderManager.addExtensionProvider(MessageEvent.ELEMENT, MessageEvent.NAMESPACE, new MessageEventProvider());
    }

    private final List<MessageEventRequestListener> requestListeners = new CopyOnWriteArrayList<>();
    private final List<MessageEventNotificationListener> notificationListeners = new CopyOnWriteArrayList<>();

    public static synchronized MessageEventManager getInstanceFor(XMPPConnection connection) {
        MessageEventManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new MessageEventManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private MessageEventManager(XMPPConnection connection) {
        super(connection);
        connection.addAsyncStanzaListener(this::onMessage, new AndFilter(StanzaTypeFilter.MESSAGE,
                new StanzaExtensionFilter(MessageEvent.ELEMENT, MessageEvent.NAMESPACE)));
    }

    public void addMessageEventRequestListener(MessageEventRequestListener listener) {
        if (!requestListeners.contains(listener)) {
            requestListeners.add(listener);
        }
    }

    public void removeMessageEventRequestListener(MessageEventRequestListener listener) {
        requestListeners.remove(listener);
    }

    public void addMessageEventNotificationListener(MessageEventNotificationListener listener) {
        if (!notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
        }
    }

    public void removeMessageEventNotificationListener(MessageEventNotificationListener listener) {
        notificationListeners.remove(listener);
    }

    /** Tells "to" that its message packetID has been delivered. */
    public void sendDeliveredNotification(Jid to, String packetID)
            throws SmackException.NotConnectedException, InterruptedException {
        Message message = new Message(to);
        MessageEvent event = new MessageEvent();
        event.setDelivered(true);
        event.setStanzaId(packetID);
        message.addExtension(event);
        connection().sendStanza(message);
    }

    private void onMessage(Stanza stanza) {
        ExtensionElement extension = stanza.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
        if (!(extension instanceof MessageEvent)) {
            return;
        }
        MessageEvent event = (MessageEvent) extension;
        Jid from = stanza.getFrom();
        if (event.isMessageEventRequest()) {
            String packetId = stanza.getStanzaId();
            for (String type : event.getEventTypes()) {
                for (MessageEventRequestListener listener : requestListeners) {
                    try {
                        fireRequest(listener, type, from, packetId);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Message event request listener failed", e);
                    }
                }
            }
            return;
        }
        String packetId = event.getStanzaId();
        List<String> types = event.getEventTypes();
        for (MessageEventNotificationListener listener : notificationListeners) {
            try {
                if (types.isEmpty()) {
                    listener.cancelledNotification(from, packetId);
                }
                for (String type : types) {
                    fireNotification(listener, type, from, packetId);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Message event notification listener failed", e);
            }
        }
    }

    private void fireRequest(MessageEventRequestListener listener, String type, Jid from, String packetId)
            throws SmackException.NotConnectedException, InterruptedException {
        switch (type) {
            case MessageEvent.DELIVERED:
                listener.deliveredNotificationRequested(from, packetId, this);
                break;
            case MessageEvent.DISPLAYED:
                listener.displayedNotificationRequested(from, packetId, this);
                break;
            case MessageEvent.COMPOSING:
                listener.composingNotificationRequested(from, packetId, this);
                break;
            case MessageEvent.OFFLINE:
                listener.offlineNotificationRequested(from, packetId, this);
                break;
            default:
                break;
        }
    }

    private static void fireNotification(MessageEventNotificationListener listener, String type, Jid from,
                                         String packetId) {
        switch (type) {
            case MessageEvent.DELIVERED:
                listener.deliveredNotification(from, packetId);
                break;
            case MessageEvent.DISPLAYED:
                listener.displayedNotification(from, packetId);
                break;
            case MessageEvent.COMPOSING:
                listener.composingNotification(from, packetId);
                break;
            case MessageEvent.OFFLINE:
                listener.offlineNotification(from, packetId);
                break;
            default:
                break;
        }
    }
}
