package com.jalranex.droidtranslator.xmpp.iq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the status of a privacy-settings change up to the closing query tag. Only the text
 * "success" counts as applied.
 */
public class SetPrivacySettingsResultIQProvider extends IQProvider<SetPrivacySettingsResultIQ> {
	@Override
	public SetPrivacySettingsResultIQ parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		boolean done = false;
		boolean success = false;
		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG && "status".equals(parser.getName()))
				success = "success".equals(parser.nextText());

			else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName()))
				done = true;
		}
		return new SetPrivacySettingsResultIQ(success);
	}
}
