/*
 * Reads an x element up to its end tag and puts the affiliation attribute and text of its user
 * child into a MessagingRoomUserActionExtensions.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessagingRoomUserActionExtensionsProvider extends ExtensionElementProvider<MessagingRoomUserActionExtensions> {

	public MessagingRoomUserActionExtensionsProvider() {}

	@Override
	public MessagingRoomUserActionExtensions parse(XmlPullParser parser, int initialDepth) throws Exception {
		boolean done = false;
		// Without a user child, both values stay empty strings rather than null; with several user
		// children, the last one wins.
		String affiliation = "";
		String userJid = "";

		while (!done) {
			int eventType = parser.next();
			String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG && name.equals("user")) {
				affiliation = parser.getAttributeValue("", "affiliation");
				userJid = parser.nextText();
			}

			if (eventType == XmlPullParser.END_TAG && name.equals("x")) {
				done = true;
			}
		}

		return new MessagingRoomUserActionExtensions(affiliation, userJid);
	}
}
