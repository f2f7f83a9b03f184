/*
 * Owns the one XMPP TCP connection. connect builds and opens it, login authenticates it, and
 * logout disconnects it and clears the field so the next connect builds a fresh one. One listener
 * turns Smack connection events into EventBus events and tracks automatic reconnection, while
 * connecting marks a connect call in progress. connect, login, logout and the two state accessors
 * are synchronized on this object. login dereferences mConnection, so it needs a prior connect.
 */
package com.jalranex.droidtranslator.xmpp;

import android.util.Log;

import com.jalranex.droidtranslator.model.events.internal.Authenticated;
import com.jalranex.droidtranslator.model.events.internal.Connected;
import com.jalranex.droidtranslator.model.events.internal.ConnectionClosedOnError;
import com.jalranex.droidtranslator.model.events.internal.LoggedInEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.javax.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.util.XmppStringUtils;
import org.jxmpp.jid.parts.Resourcepart;

public class ConnectionManager {

    /**
     * Null before the first connect and after logout.
     */
    private XMPPTCPConnection mConnection;
    private PingManager mPingManager;

    public final static String TAG = "ConnectionManager";


    /**
     * Closing normally and closing on error both post ConnectionClosedOnError, so subscribers
     * cannot tell the two apart.
     */
    private final ConnectionListener connectionListener = new AbstractConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            Log.e(TAG, "connected() called with: connection = [" + connection + "]");
            Log.d(TAG, "connected");
            EventBus.getDefault().post(new Connected());
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.e(TAG, "authenticated() called with: connection = [" + connection + "], resumed = [" + resumed + "]");
            EventBus.getDefault().post(new Authenticated());
        }

        @Override
        public void connectionClosed() {
            Log.e(TAG, "connectionClosed() called");
            EventBus.getDefault().post(new ConnectionClosedOnError());
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.e(TAG, "connectionClosedOnError() called with: e = [" + e + "]");
            EventBus.getDefault().post(new ConnectionClosedOnError());
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.e(TAG, "reconnectingIn() called with: seconds = [" + seconds + "]");
            // Set from Smack's reconnection callbacks, which do not hold this object's lock.
            reconnecting = true;
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log.e(TAG, "reconnectionFailed() called with: e = [" + e + "]");
            reconnecting = false;
        }

        @Override
        public void reconnectionSuccessful() {
            Log.e(TAG, "reconnectionSuccessful() called");
            reconnecting = false;
        }
    };

    /**
     * Volatile because the listener writes it outside the lock, while isReconnecting reads it
     * under the lock.
     */
    private volatile boolean reconnecting = false;
    /**
     * Reads through isConnecting take the same lock as connect, so a call made while connect runs
     * waits until it finishes.
     */
    private boolean connecting = false;


    public synchronized void connect() throws IOException, XMPPException, SmackException, InterruptedException {
        Log.d("ConnectionManager", "connect");
        connecting = true;
        if (mConnection != null) {
            Log.d(TAG, "mConnection is not null");
            // An existing connection is reopened only when disconnected; a live one returns at
            // once.
            if (!mConnection.isConnected()) {
                Log.d(TAG, "mConnection is not connected");
                // The roster setting is reapplied before reconnecting.
                Roster.getInstanceFor(mConnection).setRosterLoadedAtLogin(false);
                try {
                    mConnection.connect();
                } finally {
                    connecting = false;
                }
            }
            connecting = false;
            return;
        } else {
            Log.d(TAG, "mConnection is null");
        }

        ConfigurationHelper.init();
        SmackConfiguration.setDefaultPacketReplyTimeout(ConfigurationHelper.PACKET_REPLY_TIMEOUT);

        SSLContext sc;
        try {
            // The null key and trust manager arguments make the context use the platform defaults.
            sc = SSLContext.getInstance("TLS");
            // system trust managers verify the server certificate
            sc.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (KeyManagementException e) {
            throw new IllegalStateException(e);
        }

        // The XMPP port is the backend's HTTP port plus 1 (8089 becomes 8090), or PORT without a
        // backend. The XMPP domain stays SERVICE in both cases.
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setHost(ConfigurationHelper.backendHost(ConfigurationHelper.HOST))
                .setPort(ConfigurationHelper.backendPort(ConfigurationHelper.PORT, 1))
                .setXmppDomain(ConfigurationHelper.SERVICE)
                .setDebuggerEnabled(ConfigurationHelper.TRACE_ENABLED)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        // the stand-in backend on loopback speaks plain XMPP
        String backendHost = String.valueOf(ConfigurationHelper.backendHost(ConfigurationHelper.HOST));
        // TLS is disabled only when a backend is set and its host resolves to a loopback address;
        // every other case requires TLS. Resolving the name can throw UnknownHostException.
        if (ConfigurationHelper.usesBackend() && InetAddress.getByName(backendHost).isLoopbackAddress()) builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        else builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnectionConfiguration configuration = builder
                .setCustomSSLContext(sc)
                .build();

        // These registrations are global to Smack; with the other mechanisms blacklisted, PLAIN is
        // the one left to negotiate.
        SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
        SASLAuthentication.blacklistSASLMechanism("EXTERNAL");
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");

        mConnection = new XMPPTCPConnection(configuration);
        // Stream management is on but resumption is off, so a reconnect opens a new session
        // instead of resuming the old one.
        mConnection.setUseStreamManagement(true);
        mConnection.setUseStreamManagementResumption(false);
        Roster.getInstanceFor(mConnection).setRosterLoadedAtLogin(false);

        mConnection.addConnectionListener(connectionListener);

        // Automatic reconnection retries at a fixed 5 s delay and reports to the same listener.
        final CustomReconnectionManager reconnectManager = CustomReconnectionManager.getInstanceFor(mConnection);
        reconnectManager.enableAutomaticReconnection();
        reconnectManager.setFixedDelay(5);
        reconnectManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnectManager.setConnectionListener(connectionListener);

        // The finally resets connecting even when connect throws.
        try {
            mConnection.connect();
        } finally {
            connecting = false;
        }
        Log.d(TAG, "mConnection is now connected");
    }


    /**
     * Authenticates only if not already authenticated; in both cases LoggedInEvent is posted.
     */
    public synchronized void login(String username, String password) throws IOException, XMPPException, SmackException, InterruptedException {
        Log.d(TAG, "login");
        if (!mConnection.isAuthenticated()) {
            Log.e(TAG, "isAuthenticated false");
            ConfigurationHelper.configureProviderManager();

            // The username is JID-escaped (for example, a space becomes \20) and the resource is
            // fixed at DROTR.
            mConnection.login(XmppStringUtils.escapeLocalpart(username), password, Resourcepart.from("DROTR"));

            // Pings run every 60 s after a successful login.
            mConnection.addConnectionListener(connectionListener);

            // Get the Ping Manager
            mPingManager = PingManager.getInstanceFor(mConnection);
            // Set the interval between the pings
            mPingManager.setPingInterval(60);
            Log.e(TAG, "isAuthenticated now true");

        }
        EventBus.getDefault().post(new LoggedInEvent());
        Log.d(TAG, "isAuthenticated true");
    }


    public synchronized void logout() {
        Log.d(TAG, "logout");
        try {
            // The listener is removed before disconnecting, so the close does not post
            // ConnectionClosedOnError.
            mConnection.removeConnectionListener(connectionListener);
            mConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Cleared even if disconnect failed, so the next connect builds a new connection.
            mConnection = null;
            mPingManager = null;
        }
    }

    public XMPPTCPConnection getConnection() {
        return mConnection;
    }

    /**
     * Keeps the part before '@' of the unescaped full JID: "user1@localhost/DROTR" gives "user1".
     */
    public String getAuthenticatedUserId() {
        if(mConnection != null){
            // split username - we don't use service part
            return mConnection.getUser().asUnescapedString().split("@")[0];
        } else {
            return null;
        }
    }

    public boolean isLoggedIn() {
        boolean isLoginValue = (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated());
        Log.d(TAG, "isLoggedIn = " + isLoginValue);
        return isLoginValue;
    }

    public boolean isServerReachable() {
        boolean isServerOnline = false;
        if (mConnection != null) {
            try {
                // XMPP ping with a 10 s timeout; a NotConnectedException or interruption leaves
                // the result false.
                isServerOnline = PingManager.getInstanceFor(mConnection).pingMyServer(true, 10000L); // Use XMPP ping to see if server is active
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "isServerReachable = " + isServerOnline);
        return isServerOnline;
    }

    synchronized  public boolean isReconnecting() {
        Log.d(TAG, "isReconnecting = " + reconnecting);
        return reconnecting;
    }

    synchronized public boolean isConnecting() {
        Log.d(TAG, "isConnecting = " + connecting);
        return connecting;
    }
}
