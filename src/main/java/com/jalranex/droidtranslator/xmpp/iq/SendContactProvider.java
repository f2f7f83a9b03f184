package com.jalranex.droidtranslator.xmpp.iq;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the contact id and every email and phone element up to the closing x tag. Emails and
 * phones keep their order; without any, the lists are empty.
 */
public class SendContactProvider extends ExtensionElementProvider<SendContactExtension> {

	public SendContactProvider() {}

	@Override
	public SendContactExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
		boolean done = false;
		String avatarJid = null;
		List<String> emails = new ArrayList<>();
		List<String> tels = new ArrayList<>();

		while (!done) {
			int eventType = parser.next();
			String name = parser.getName();

			if (eventType == XmlPullParser.START_TAG && name.equals("avatar_id")) {
				avatarJid = parser.nextText();
			}

			if (eventType == XmlPullParser.START_TAG && name.equals("email")) {
				emails.add(parser.nextText());
			}

			if (eventType == XmlPullParser.START_TAG && name.equals("phone")) {
				tels.add(parser.nextText());
			}

			if (eventType == XmlPullParser.END_TAG && name.equals("x")) {
				done = true;
			}
		}

		return new SendContactExtension(avatarJid, emails, tels);
	}
}
