/*
 * Reads an x element up to its end tag and builds a MessagingStickerExtensions from the attributes
 * of its sticker child.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessagingStickerExtensionProvider extends ExtensionElementProvider<MessagingStickerExtensions> {

	public MessagingStickerExtensionProvider(){}

	@Override
	public MessagingStickerExtensions parse(XmlPullParser parser, int initialDepth) throws Exception {
		boolean done = false;
		String stickerAuthor = "";
		String stickerBoxName = "";
		// Without a sticker child, the result has an empty author and box name, id -1, price 0 and
		// the free flag set.
		int stickerId = -1;
		int stickerPrice = 0;
		boolean stickerIsFree = true;

		while (!done) {
			int eventType = parser.next();
			String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG && name.equals("sticker")) {
				stickerAuthor = parser.getAttributeValue("", "author");
				stickerBoxName = parser.getAttributeValue("", "boxName");
				stickerId = Integer.parseInt(parser.getAttributeValue("", "id"));
				stickerPrice = Integer.parseInt(parser.getAttributeValue("", "price"));
				// free is numeric, and only the value 1 means free, so "0" and "2" both give
				// false. If any of the three numeric attributes is missing or not numeric,
				// Integer.parseInt throws.
				stickerIsFree = Integer.parseInt(parser.getAttributeValue("", "free")) == 1;
			}
			if (eventType == XmlPullParser.END_TAG && name.equals("x")) {
				done = true;
			}
		}

		return new MessagingStickerExtensions(stickerAuthor, stickerBoxName, stickerId, stickerPrice, stickerIsFree);
	}
}
