package com.jalranex.droidtranslator.util;

import org.jxmpp.util.XmppStringUtils;

/**
 * Converts between the app's user and room ids and their XMPP addresses. Users live on the
 * "localhost" XMPP domain; group rooms (ids starting with "group_") on "conference.localhost".
 */
public final class JidUtils {
    private static final String DOMAIN = "localhost";

    private static final String CONFERENCE_DOMAIN = "conference." + DOMAIN;

    private JidUtils() {
    }

    public static String toJid(String id) {
        return XmppStringUtils.completeJidFrom(id, id.startsWith("group_") ? CONFERENCE_DOMAIN : DOMAIN);
    }

    /** The id part of a JID ("alice@localhost/DROTR" gives "alice"). */
    public static String getLocalPart(String jid) {
        return XmppStringUtils.parseLocalpart(jid);
    }
}
