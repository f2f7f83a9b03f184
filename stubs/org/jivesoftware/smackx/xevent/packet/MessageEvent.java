// Stand-in for smack-legacy (org.igniterealtime.smack:smack-legacy 4.2.x, not served), XEP-0022 message events: working replacement.
package org.jivesoftware.smackx.xevent.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The jabber:x:event extension of XEP-0022: &lt;x xmlns='jabber:x:event'&gt; with any of
 * &lt;offline/&gt;, &lt;delivered/&gt;, &lt;displayed/&gt;, &lt;composing/&gt; and an &lt;id&gt;.
 * Without an id it requests those events for the message it rides on; with an id it reports them
 * for the message of that id, and with an id and no event it cancels (e.g. composing stopped).
 */
public class MessageEvent implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jabber:x:event";

    public static final String OFFLINE = "offline";
    public static final String DELIVERED = "delivered";
    public static final String DISPLAYED = "displayed";
    public static final String COMPOSING = "composing";

    private boolean offline;
    private boolean delivered;
    private boolean displayed;
    private boolean composing;
    private String stanzaId;

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public boolean isComposing() {
        return composing;
    }

    public void setComposing(boolean composing) {
        this.composing = composing;
    }

    /** The id of the message this event reports on; null in a request. */
    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    /** True when this extension asks for events rather than reporting one. */
    public boolean isMessageEventRequest() {
        return stanzaId == null;
    }

    /** True when this reports the end of earlier events (an id and no event). */
    public boolean isCancelled() {
        return stanzaId != null && getEventTypes().isEmpty();
    }

    /** The events set, by element name. */
    public List<String> getEventTypes() {
        List<String> types = new ArrayList<>();
        if (offline) {
            types.add(OFFLINE);
        }
        if (delivered) {
            types.add(DELIVERED);
        }
        if (displayed) {
            types.add(DISPLAYED);
        }
        if (composing) {
            types.add(COMPOSING);
        }
        return types;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        for (String type : getEventTypes()) {
            xml.emptyElement(type);
        }
        xml.optElement("id", stanzaId);
        xml.closeElement(this);
        return xml;
    }
}
