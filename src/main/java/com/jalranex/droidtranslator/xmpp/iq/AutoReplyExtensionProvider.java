/*
 * Builds an AutoReplyExtension from the end_date attribute of the element the parser is positioned
 * on.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class AutoReplyExtensionProvider extends ExtensionElementProvider<AutoReplyExtension> {

	public AutoReplyExtensionProvider() {}

	@Override
	public AutoReplyExtension parse(XmlPullParser parser, int initialDepth) throws Exception {

		// Only the attribute is read, and the parser does not advance. A missing attribute gives
		// null, which toXML then leaves out.
		String end_date = parser.getAttributeValue("", "end_date");
		return new AutoReplyExtension(end_date);
	}
}
