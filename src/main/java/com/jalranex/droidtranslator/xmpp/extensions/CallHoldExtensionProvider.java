package com.jalranex.droidtranslator.xmpp.extensions;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the call and hold attributes of the hold element. A missing hold attribute reads as not
 * on hold.
 */
public class CallHoldExtensionProvider extends ExtensionElementProvider<CallHoldExtension> {

	public CallHoldExtensionProvider() {}

	@Override
	public CallHoldExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
		String callUUID = parser.getAttributeValue("", "call");
		boolean hold = Boolean.parseBoolean(parser.getAttributeValue("", "hold"));
		return new CallHoldExtension(callUUID, hold);
	}
}
