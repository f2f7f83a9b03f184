/*
 * Holds the fields of a service notification and writes each one as a child element of the x
 * element. ServiceNotificationProvider reads them back by element name.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A service notification: title, header and image URLs, one action button and the translated
 * title and text. The notification text itself is the message body. Element names follow the
 * keys of the notifications push.
 */
public class ServiceNotificationExtensions implements ExtensionElement {

	public static final String NAMESPACE = "drotr:external:notifications";
	public static final String ELEMENT = "x";

	/**
	 * Any field may be null. toXML writes a null or empty field as nothing, so an empty string
	 * comes back as null.
	 */
	private final String title;
	private final String headerUrl;
	private final String imageUrl;
	private final String btnTitle;
	private final String btnUrl;
	private final String translatedTitle;
	private final String translatedMessage;

	/**
	 * All seven parameters are Strings, so the compiler cannot catch a swapped argument; the
	 * provider passes them in this same order.
	 */
	public ServiceNotificationExtensions(String title, String headerUrl, String imageUrl, String btnTitle, String btnUrl, String translatedTitle, String translatedMessage) {
		this.title = title;
		this.headerUrl = headerUrl;
		this.imageUrl = imageUrl;
		this.btnTitle = btnTitle;
		this.btnUrl = btnUrl;
		this.translatedTitle = translatedTitle;
		this.translatedMessage = translatedMessage;
	}

	public String getTitle() {
		return title;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getBtnTitle() {
		return btnTitle;
	}

	public String getBtnUrl() {
		return btnUrl;
	}

	public String getTranslatedTitle() {
		return translatedTitle;
	}

	public String getTranslatedMessage() {
		return translatedMessage;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder result = new StringBuilder("");
		result.append("<").append(ELEMENT);
		result.append(" xmlns='").append(NAMESPACE).append("'>");
		// Null or empty fields are left out and read back as null.
		appendElement(result, "title", title);
		// The elements are written in a fixed order, but the provider accepts them in any order.
		appendElement(result, "header_url", headerUrl);
		appendElement(result, "image_url", imageUrl);
		appendElement(result, "btn_title", btnTitle);
		appendElement(result, "btn_url", btnUrl);
		appendElement(result, "translated_title", translatedTitle);
		appendElement(result, "translated_message", translatedMessage);
		result.append("</").append(ELEMENT).append(">");
		return result.toString();
	}

	/**
	 * The value is escaped, so a URL such as "a?x=1&y=2" is written with &amp; and read back
	 * unchanged by the parser.
	 */
	private static void appendElement(StringBuilder result, String name, String value) {
		if (value != null && !value.isEmpty()) {
			result.append("<").append(name).append(">");
			result.append(StringUtils.escapeForXml(value));
			result.append("</").append(name).append(">");
		}
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
