/*
 * Holds connection constants for the XMPP server and web endpoints, and lets a backend named by
 * the drotr.backend system property override hosts and ports. backendUrl normalizes that property;
 * backend, backendHost and backendPort return either the caller's default or a value derived from
 * that URL. init loads Smack's service discovery class, and configureProviderManager registers
 * parsers for the app's IQ and extension elements.
 */
package com.jalranex.droidtranslator.xmpp;

import com.jalranex.droidtranslator.xmpp.extensions.CallHoldExtensionProvider;
import com.jalranex.droidtranslator.xmpp.iq.AutoReplyExtensionProvider;
import com.jalranex.droidtranslator.xmpp.iq.IceCandidateIQProvider;
import com.jalranex.droidtranslator.xmpp.iq.MessagingExtensionProvider;
import com.jalranex.droidtranslator.xmpp.iq.MessagingStickerExtensionProvider;
import com.jalranex.droidtranslator.xmpp.iq.RSMPacketExtensionProvider;
import com.jalranex.droidtranslator.xmpp.iq.SdIQProvider;
import com.jalranex.droidtranslator.xmpp.iq.SendContactProvider;
import com.jalranex.droidtranslator.xmpp.iq.ServiceNotificationProvider;
import com.jalranex.droidtranslator.xmpp.iq.SetPrivacySettingsResultIQProvider;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.search.UserSearch;

public class ConfigurationHelper {
    public final static String HOST = "chat.example";
    public final static int PORT = 80;
    public final static String SERVICE = "localhost";
    public final static String BASE_URL = "https://chat.example:443/";
    public final static String PUSH_URL = "https://chat.example/";
    public final static String YOUGIVER_BASE_URL = "https://yougiver.me/api/";
    public final static String YOUGIVER_DEVELOPER_NUMBER = "YOUR_DEVELOPER_NUMBER";
    /**
     * Reply timeout in ms (15 s), set as Smack's default in ConnectionManager.connect.
     */
    public final static int PACKET_REPLY_TIMEOUT = 15000;
    /**
     * Passed to Smack as the debugger switch.
     */
    public final static boolean TRACE_ENABLED = false;

    /**
     * The stand-in backend's base URL, from the system property drotr.backend (e.g. http://localhost:8089/), or null:
     * then the hosts written here and in the services are used. Its XMPP port is its HTTP port + 1, Cloud Speech + 2.
     */
    private static String backendUrl() {
        String url = System.getProperty("drotr.backend");
        return url == null || url.isEmpty() ? null : url.endsWith("/") ? url : url + "/";
    }

    public static boolean usesBackend() {
        // Reads the property on every call, so a change takes effect at the next lookup.
        return backendUrl() != null;
    }

    /** defaultUrl, or the backend's base URL followed by path. */
    public static String backend(String defaultUrl, String path) {
        // For example, path "api/" yields the normalized base URL followed by "api/".
        return usesBackend() ? backendUrl() + path : defaultUrl;
    }

    public static String backendHost(String defaultHost) {
        // Only the host part of the backend URL is returned, without scheme or port.
        return usesBackend() ? java.net.URI.create(backendUrl()).getHost() : defaultHost;
    }

    /** defaultPort, or the backend's HTTP port plus offset (0 HTTP, 1 XMPP, 2 Cloud Speech). */
    public static int backendPort(int defaultPort, int offset) {
        // For a backend on port 8089, offset 2 gives 8091. A URL without an explicit port makes
        // getPort return -1, giving offset - 1.
        return usesBackend() ? java.net.URI.create(backendUrl()).getPort() + offset : defaultPort;
    }

    public static void init() {
        try {
            // Loading the class runs its static initialization before any connection is built.
            Class.forName(ServiceDiscoveryManager.class.getName());
        } catch (ClassNotFoundException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }

    public static void configureProviderManager() {
        // Both user-search namespaces are parsed by the same UserSearch provider.
        ProviderManager.addIQProvider("query", "jabber:iq:vjud", new UserSearch.Provider());
        ProviderManager.addIQProvider("query", "jabber:iq:search", new UserSearch.Provider());
        ProviderManager.addIQProvider("sd", "drotr:iq:webrtc:sdp", new SdIQProvider());
        ProviderManager.addIQProvider("candidate", "drotr:iq:webrtc:ice", new IceCandidateIQProvider());
        ProviderManager.addIQProvider("query", "drotr:iq:privacy-settings:set", new SetPrivacySettingsResultIQProvider());
        // Several extensions share the element name "x" and are told apart only by namespace.
        ProviderManager.addExtensionProvider("x", "drotr:messaging:extension", new MessagingExtensionProvider());
        ProviderManager.addExtensionProvider("x", "drotr:calling:extension:hold", new CallHoldExtensionProvider());
        //custom support of sticker handling,
        ProviderManager.addExtensionProvider("x", "drotr:messaging:extension:sticker", new MessagingStickerExtensionProvider());
        ProviderManager.addExtensionProvider("x", "drotr:extensions:autoresponder", new AutoReplyExtensionProvider());
        // Parses result-set-management "set" elements.
        ProviderManager.addExtensionProvider("set", "http://jabber.org/protocol/rsm", new RSMPacketExtensionProvider());
        ProviderManager.addExtensionProvider("x", "drotr:external:notifications", new ServiceNotificationProvider());
        ProviderManager.addExtensionProvider("x", "drotr:extensions:share-contact", new SendContactProvider());
    }
}
