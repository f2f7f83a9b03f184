package com.jalranex.droidtranslator.xmpp.stanza;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A presence of type "invisible": the server keeps the session and delivers messages, but shows
 * the user as offline to the contacts. Smack's Presence is final and its Type has no such value,
 * hence this stanza of its own.
 */
public class InvisiblePresence extends Stanza {
    public static final String ELEMENT = "presence";
    public static final String TYPE = "invisible";

    public InvisiblePresence() {
        super();
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder buf = new XmlStringBuilder();
        buf.halfOpenElement(ELEMENT);
        addCommonAttributes(buf);
        buf.attribute("type", TYPE);
        buf.rightAngleBracket();
        buf.append(getExtensionsXML());
        appendErrorIfExists(buf);
        buf.closeElement(ELEMENT);
        return buf;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("InvisiblePresence Stanza [");
        logCommonAttributes(sb);
        sb.append(']');
        return sb.toString();
    }
}
