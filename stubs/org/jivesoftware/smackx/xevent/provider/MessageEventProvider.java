// Stand-in for smack-legacy (org.igniterealtime.smack:smack-legacy 4.2.x, not served), XEP-0022 message events: working replacement.
package org.jivesoftware.smackx.xevent.provider;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Parses &lt;x xmlns='jabber:x:event'&gt; into a MessageEvent. */
public class MessageEventProvider extends ExtensionElementProvider<MessageEvent> {
    @Override
    public MessageEvent parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        MessageEvent event = new MessageEvent();
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "id":
                        event.setStanzaId(parser.nextText());
                        break;
                    case MessageEvent.OFFLINE:
                        event.setOffline(true);
                        break;
                    case MessageEvent.DELIVERED:
                        event.setDelivered(true);
                        break;
                    case MessageEvent.DISPLAYED:
                        event.setDisplayed(true);
                        break;
                    case MessageEvent.COMPOSING:
                        event.setComposing(true);
                        break;
                    default:
                        break;
                }
            } else if (type == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return event;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                return event;
            }
        }
    }
}
