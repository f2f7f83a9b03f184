/*
 * Reads a privacy-settings reply by pulling events until the end of the query element. It collects
 * the status text and any item elements into a GetPrivacySettingsResultIQ.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetPrivacySettingsResultIQProvider extends IQProvider<GetPrivacySettingsResultIQ> {
	@Override
	public GetPrivacySettingsResultIQ parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		Collection<GetPrivacySettingsResultIQ.Item> items = new LinkedList<>();
		boolean done = false;
		boolean success = false;
		while (!done) {
			int eventType = parser.next();

			// success is true only when the status text is exactly "success"; a missing status
			// element leaves it false.
			if (eventType == XmlPullParser.START_TAG && "status".equals(parser.getName()))
				success = "success".equals(parser.nextText());

			if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
				String jid = parser.getAttributeValue("", "jid");
				String action = parser.getAttributeValue("", "action");
				// Boolean.parseBoolean accepts "true" in any letter case. Any other value, or a
				// missing attribute, gives false.
				boolean disabled = Boolean.parseBoolean(parser.getAttributeValue("", "disabled"));

				items.add(new GetPrivacySettingsResultIQ.Item(jid, action, disabled));
			} else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
				done = true;
			}
		}
		// Items keep document order in the linked list; with no item elements the list is empty
		// rather than null.
		return new GetPrivacySettingsResultIQ("", "", success, items);
	}
}
