/*
 * Reads the children of an sd element into an SdIQ, reversing the Base64 that SdIQ applies to the
 * type and description fields.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import android.util.Base64;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Decodes the fields of an sd element, in any order, up to its closing tag. Absent text fields
 * stay null and absent flags read as false.
 */
public class SdIQProvider extends IQProvider<SdIQ> {

	@Override
	public SdIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		String type = null;
		String description = null;
		boolean offerToReceiveAudio = false;
		boolean offerToReceiveVideo = false;

		boolean done = false;

		// Elements with other names match no branch and are passed over by later next calls; the
		// loop ends only at the closing sd tag.
		while (!done) {
			int eventType = parser.next();

			// nextText leaves the parser on the field's end tag, so the later checks in this pass
			// fail on the name and nothing is read twice.
			if (eventType == XmlPullParser.START_TAG && "type".equals(parser.getName()))
				type = new String(Base64.decode(parser.nextText().getBytes(), Base64.DEFAULT));

			if (eventType == XmlPullParser.START_TAG && "description".equals(parser.getName()))
				description = new String(Base64.decode(parser.nextText().getBytes(), Base64.DEFAULT));

			// Boolean.parseBoolean gives true only for "true", ignoring case; any other text, such
			// as "1", gives false.
			if (eventType == XmlPullParser.START_TAG && "offerToReceiveAudio".equals(parser.getName()))
				offerToReceiveAudio = Boolean.parseBoolean(parser.nextText());

			if (eventType == XmlPullParser.START_TAG && "offerToReceiveVideo".equals(parser.getName()))
				offerToReceiveVideo = Boolean.parseBoolean(parser.nextText());

			// Repeated fields are allowed, and the last one read wins.
			if (eventType == XmlPullParser.END_TAG && "sd".equals(parser.getName()))
				done = true;
		}

		return new SdIQ(type, description, offerToReceiveAudio, offerToReceiveVideo);
	}
}
