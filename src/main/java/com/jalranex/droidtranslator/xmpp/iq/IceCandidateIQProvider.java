/*
 * Reads a candidate IQ by pulling events until the end of the candidate element. It Base64-decodes
 * the text of the sdp, sdpMid and sdpMLineIndex children into the strings of a new IceCandidateIQ.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import android.util.Base64;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IceCandidateIQProvider extends IQProvider<IceCandidateIQ> {
	
	@Override
	public IceCandidateIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

		// A child that never appears leaves its field null, which matches how IceCandidateIQ skips
		// null or empty fields when writing.
		String sdp = null;
		String sdpMid = null;
		String sdpMLineIndex = null;

		boolean done = false;
		
		while (!done) {
			int eventType = parser.next();

			// nextText moves the parser to the child's end tag, so the loop resumes after that
			// child.
			if (eventType == XmlPullParser.START_TAG && "sdp".equals(parser.getName()))
				sdp = new String(Base64.decode(parser.nextText().getBytes(), Base64.DEFAULT));
			
			if (eventType == XmlPullParser.START_TAG && "sdpMid".equals(parser.getName()))
				sdpMid = new String(Base64.decode(parser.nextText().getBytes(), Base64.DEFAULT));
			
			if (eventType == XmlPullParser.START_TAG && "sdpMLineIndex".equals(parser.getName()))
				sdpMLineIndex = new String(Base64.decode(parser.nextText().getBytes(), Base64.DEFAULT));
			
			if (eventType == XmlPullParser.END_TAG && "candidate".equals(parser.getName()))
				done = true;
		}

		return new IceCandidateIQ(sdp, sdpMid, sdpMLineIndex);
	}

}
