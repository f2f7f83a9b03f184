/*
 * Fills a ServiceNotificationExtensions from the child elements of an x element, in any order.
 * Absent or unknown elements leave their fields null.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the notification elements in any order, up to the closing x tag. Absent ones stay null.
 */
public class ServiceNotificationProvider extends ExtensionElementProvider<ServiceNotificationExtensions> {

	public ServiceNotificationProvider() {}

	@Override
	public ServiceNotificationExtensions parse(XmlPullParser parser, int initialDepth) throws Exception {
		boolean done = false;
		String title = null;
		String headerUrl = null;
		String imageUrl = null;
		String btnTitle = null;
		String btnUrl = null;
		String translatedTitle = null;
		String translatedMessage = null;

		// The loop ends at the first end tag named x. A nested child also named x would end it
		// early.
		while (!done) {
			int eventType = parser.next();
			// getName is null on text events. It is dereferenced only after the event type has
			// been checked, so a null name is never used.
			String name = parser.getName();

			if (eventType == XmlPullParser.START_TAG) {
				// The String switch runs only on start tags, where the name is non-null. An
				// element that appears twice keeps the last value read.
				switch (name) {
					case "title":
						title = parser.nextText();
						break;
					case "header_url":
						headerUrl = parser.nextText();
						break;
					case "image_url":
						imageUrl = parser.nextText();
						break;
					case "btn_title":
						btnTitle = parser.nextText();
						break;
					case "btn_url":
						btnUrl = parser.nextText();
						break;
					case "translated_title":
						translatedTitle = parser.nextText();
						break;
					case "translated_message":
						translatedMessage = parser.nextText();
						break;
					// The content of an unknown element is walked over by the later next calls and
					// never matches a case.
					default:
						break;
				}
			}

			if (eventType == XmlPullParser.END_TAG && name.equals("x")) {
				done = true;
			}
		}

		// The arguments follow the constructor's parameter order exactly, since all of them are
		// Strings.
		return new ServiceNotificationExtensions(title, headerUrl, imageUrl, btnTitle, btnUrl, translatedTitle, translatedMessage);
	}
}
