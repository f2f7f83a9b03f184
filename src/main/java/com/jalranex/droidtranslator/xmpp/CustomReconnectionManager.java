/*
 * Keeps one reconnection manager per connection and, once automatic reconnection is enabled,
 * listens to that connection's close events. A close on error, unless it is a resource conflict,
 * starts a single daemon thread. The thread counts down a delay, reporting each second to the
 * outside listener, then connects and logs in. It repeats this until the connection is up, a
 * normal close sets done, or the thread is interrupted. A successful authentication clears done
 * again. Close events are seen only after enableAutomaticReconnection has been called.
 */
package com.jalranex.droidtranslator.xmpp;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/**
 * Reconnects a connection that closed on error, the way Smack's ReconnectionManager does, and
 * reports the countdown, the failures and the success to one listener set from outside. Smack's
 * own manager reports them only to the connection's listeners, which cannot be reached from here.
 */
public final class CustomReconnectionManager {
    private static final String TAG = "CustomReconnection";

    /**
     * Keys are held weakly, and each manager refers to its connection only through a
     * WeakReference, so an entry can go once the connection is collected; the map is touched only
     * inside the synchronized getInstanceFor.
     */
    private static final Map<AbstractXMPPConnection, CustomReconnectionManager> INSTANCES = new WeakHashMap<>();

    /**
     * Repeat calls with the same connection return the same manager; a new manager starts with
     * automatic reconnection off.
     */
    public static synchronized CustomReconnectionManager getInstanceFor(AbstractXMPPConnection connection) {
        CustomReconnectionManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new CustomReconnectionManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /**
     * Weak so that the manager does not keep the connection alive; every use checks for null
     * first.
     */
    private final WeakReference<AbstractXMPPConnection> weakRefConnection;
    // Between 2 and 14 seconds, so that many clients do not all come back at the same moment.
    private final int randomBase = new Random().nextInt(13) + 2;
    /**
     * Seconds, used only under FIXED_DELAY; volatile because the reconnection thread reads it
     * while other threads may set it.
     */
    private volatile int fixedDelay = 15;
    private volatile ReconnectionManager.ReconnectionPolicy reconnectionPolicy = ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY;
    private volatile ConnectionListener connectionListener;
    /**
     * Guarded by the instance lock: it is read and written only in synchronized methods.
     */
    private boolean automaticReconnectEnabled = false;
    // Set by a normal close, so that a deliberate disconnect is not undone.
    private volatile boolean done = false;
    /**
     * Only read and replaced inside the synchronized reconnect, so at most one live thread is kept
     * here.
     */
    private Thread reconnectionThread;

    private final ConnectionListener closeListener = new AbstractConnectionListener() {
        @Override
        public void authenticated(org.jivesoftware.smack.XMPPConnection connection, boolean resumed) {
            // A new login clears done, so a later error close can reconnect again.
            done = false;
        }

        @Override
        public void connectionClosed() {
            done = true;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // Cleared here so that isReconnectionPossible can pass once the thread starts.
            done = false;
            if (!isAutomaticReconnectEnabled()) {
                return;
            }
            // Another login with the same resource took the session over: reconnecting would
            // only take it back and start a loop.
            if (e instanceof XMPPException.StreamErrorException) {
                StreamError error = ((XMPPException.StreamErrorException) e).getStreamError();
                if (error.getCondition() == StreamError.Condition.conflict) {
                    return;
                }
            }
            reconnect();
        }
    };

    private CustomReconnectionManager(AbstractXMPPConnection connection) {
        weakRefConnection = new WeakReference<>(connection);
    }

    public void setFixedDelay(int fixedDelay) {
        this.fixedDelay = fixedDelay;
    }

    public void setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy reconnectionPolicy) {
        this.reconnectionPolicy = reconnectionPolicy;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * A second call returns early, so closeListener is never added twice; it throws if the
     * connection has already been collected.
     */
    public synchronized void enableAutomaticReconnection() {
        if (automaticReconnectEnabled) {
            return;
        }
        AbstractXMPPConnection connection = weakRefConnection.get();
        if (connection == null) {
            throw new IllegalStateException("Connection instance no longer available");
        }
        connection.addConnectionListener(closeListener);
        automaticReconnectEnabled = true;
    }

    public synchronized boolean isAutomaticReconnectEnabled() {
        return automaticReconnectEnabled;
    }

    /**
     * Checked before every second of the countdown and before connecting, so a normal close or a
     * completed connect stops the thread within about one second.
     */
    private boolean isReconnectionPossible(AbstractXMPPConnection connection) {
        return !done && !connection.isConnected() && isAutomaticReconnectEnabled();
    }

    /**
     * Synchronized so that two close events on different threads cannot both start a thread; while
     * one is alive, further calls return.
     */
    private synchronized void reconnect() {
        AbstractXMPPConnection connection = weakRefConnection.get();
        if (connection == null) {
            return;
        }
        if (reconnectionThread != null && reconnectionThread.isAlive()) {
            return;
        }
        // The lambda holds a strong reference to the connection for as long as the thread runs.
        reconnectionThread = new Thread(() -> runReconnection(connection), "Smack Custom Reconnection Manager");
        reconnectionThread.setDaemon(true);
        reconnectionThread.start();
    }

    /**
     * Each pass of the outer loop is one attempt. attempts goes back to 0 after a success, so the
     * next outage starts again from the shortest delay.
     */
    private void runReconnection(AbstractXMPPConnection connection) {
        int attempts = 0;
        while (isReconnectionPossible(connection)) {
            attempts++;
            int remainingSeconds = timeDelay(attempts);
            while (isReconnectionPossible(connection) && remainingSeconds > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.w(TAG, "reconnection thread interrupted", e);
                    return;
                }
                // The listener gets the seconds still left after each sleep, so a delay of 3
                // reports 2, 1, 0.
                remainingSeconds--;
                // Copied to a local so that a concurrent setConnectionListener(null) between the
                // check and the call cannot cause a NullPointerException.
                ConnectionListener listener = connectionListener;
                if (listener != null) {
                    listener.reconnectingIn(remainingSeconds);
                }
            }
            try {
                // Checked again because the countdown may have ended early when reconnection
                // stopped being possible.
                if (isReconnectionPossible(connection)) {
                    connection.connect();
                }
                // connect() no longer logs in by itself.
                if (!connection.isAuthenticated()) {
                    connection.login();
                }
                attempts = 0;
                ConnectionListener listener = connectionListener;
                if (listener != null) {
                    listener.reconnectionSuccessful();
                }
            } catch (SmackException.AlreadyConnectedException e) {
                Log.i(TAG, "already connected", e);
            } catch (Exception e) {
                ConnectionListener listener = connectionListener;
                if (listener != null) {
                    listener.reconnectionFailed(e);
                }
            }
        }
    }

    /**
     * Under the random policy with randomBase 5: attempts 1 to 7 wait 5 s, attempts 8 to 13 wait
     * 30 s, and from attempt 14 on the wait is 150 s.
     */
    private int timeDelay(int attempts) {
        if (reconnectionPolicy == ReconnectionManager.ReconnectionPolicy.FIXED_DELAY) {
            return fixedDelay;
        }
        if (attempts > 13) {
            return randomBase * 6 * 5;
        }
        if (attempts > 7) {
            return randomBase * 6;
        }
        return randomBase;
    }
}
