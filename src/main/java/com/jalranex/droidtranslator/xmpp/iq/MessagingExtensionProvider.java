/*
 * Turns an x element of message extras into a MessagingExtensions by pulling events until that
 * element's end tag and recording each recognized child as it appears. Unrecognized children are
 * passed over. Each field keeps its starting value unless its child is present, so the result
 * mirrors what MessagingExtensions.toXML writes.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessagingExtensionProvider extends ExtensionElementProvider<MessagingExtensions> {
	
	public MessagingExtensionProvider(){
		// Empty
	}
	
	@Override
	public MessagingExtensions  parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		boolean done = false;
		// Absent coordinates stay 0, the same value toXML treats as not set; absent strings and
		// the attachment size stay null.
		double latitude = 0;
		double longitude = 0;
		String translatedMessage = null;
		String attachmentName = null;
		Long attachmentSize = null;
		String id = null;
		String type = null;
		String contactIdent = null;
		boolean reliable = false;

		while (!done) {
			int eventType = parser.next();
			String name = parser.getName();

			// reliable is an empty marker element, so its presence alone sets the flag.
			if (eventType == XmlPullParser.START_TAG && name.equals("reliable")) {
				reliable = true;
			}

			if (eventType == XmlPullParser.START_TAG && name.equals("translatedMessage")) {
				translatedMessage = parser.nextText();
			}

			if (eventType == XmlPullParser.START_TAG && name.equals("latitude")) {
				latitude = Double.parseDouble(parser.nextText());
			}

			if (eventType == XmlPullParser.START_TAG && name.equals("longitude")) {
				longitude = Double.parseDouble(parser.nextText());
			}

			if (eventType == XmlPullParser.START_TAG && name.equals("type")) {
				type = parser.nextText();
			}

			// All three values come from attributes. If the size is absent or not a whole number,
			// Long.parseLong throws and the parse ends.
			if (eventType == XmlPullParser.START_TAG && name.equals("attachment")) {
				attachmentSize = Long.parseLong(parser.getAttributeValue("", "size"));
				attachmentName = parser.getAttributeValue("", "name");
				id = parser.getAttributeValue("", "id");
			}

			if (eventType == XmlPullParser.START_TAG && name.equals("contact_ident")) {
				contactIdent = parser.nextText();
			}

			if (eventType == XmlPullParser.END_TAG && name.equals("x")) {
				done = true;
			}
		}
		return new MessagingExtensions(reliable, translatedMessage, attachmentName, attachmentSize, id, latitude, longitude, type, contactIdent);
	}
}
