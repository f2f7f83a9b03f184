/*
 * Immutable bundle of message extras rendered as an x element in the drotr:messaging:extension
 * namespace. The extras are a reliable flag, translated text, coordinates, a type, an attachment
 * name, size and id, and a contact identifier. toXML writes only the parts that are set, and
 * MessagingExtensionProvider reads the same child names back. A part left out on the way out
 * therefore comes back as null, false or 0.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MessagingExtensions implements PacketExtension {

	private final boolean reliable;
	private final String translatedMessage;
	private final String attachmentName;
	private final Long attachmentSize;
	private final String id;
	private final double latitude;
	private final double longitude;
	private final String type;
	private final String contactIdent;

	public String getTranslatedMessage() {
		return translatedMessage;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public Long getAttachmentSize() {
		return attachmentSize;
	}

	public String getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getType() {
		return type;
	}

	public String getContactIdent() {
		return contactIdent;
	}

	/**
	 * Each argument is stored as given; the provider passes values here straight from parsing.
	 */
	public MessagingExtensions(boolean reliable, String translatedMessage, String attachmentName, Long attachmentSize, String id, double latitude, double longitude, String type, String contactIdent) {
		super();

		this.reliable = reliable;
		this.translatedMessage = translatedMessage;
		this.attachmentName = attachmentName;
		this.attachmentSize = attachmentSize;
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.type = type;
		this.contactIdent = contactIdent;
	}

	@Override
	public String toXML() {

		// Children appear in a fixed order: reliable, translatedMessage, latitude, longitude,
		// type, attachment, contact_ident.
		StringBuilder xml = new StringBuilder("<x xmlns='drotr:messaging:extension'>");

		if(reliable){
			xml.append("<reliable/>");
		}

		if(translatedMessage != null && !translatedMessage.isEmpty()) {
			xml.append("<translatedMessage>");
			xml.append(StringUtils.escapeForXml(translatedMessage));
			xml.append("</translatedMessage>");
		}

		// Only nonzero values are written, and a left-out coordinate reads back as 0.
		if(latitude != 0) {
			xml.append("<latitude>");
			// Appending a double goes through Double.toString, so 48.5 is written as 48.5 and 10
			// as 10.0, and Double.parseDouble reads both back.
			xml.append(latitude);
			xml.append("</latitude>");
		}

		if(longitude != 0) {
			xml.append("<longitude>");
			xml.append(longitude);
			xml.append("</longitude>");
		}

		if(type != null && !type.isEmpty()) {
			xml.append("<type>");
			xml.append(StringUtils.escapeForXml(getType()));
			xml.append("</type>");
		}

		// Whether the attachment element is written depends on attachmentName alone; its size and
		// id go out with it. A size of 2048, for example, gives size ='2048'.
		if(attachmentName != null && !attachmentName.isEmpty()) {
			xml.append("<attachment size ='");
			xml.append(attachmentSize);
			xml.append("' name='");
			xml.append(StringUtils.escapeForXml(attachmentName));
			xml.append("' id='");
			xml.append(StringUtils.escapeForXml(id));
			xml.append("'></attachment>");
		}

		if(contactIdent != null && !contactIdent.isEmpty()) {
			xml.append("<contact_ident>");
			xml.append(StringUtils.escapeForXml(getContactIdent()));
			xml.append("</contact_ident>");
		}

		xml.append("</x>");

		return xml.toString();
	}

	@Override
	public String getElementName() {
		return "x";
	}

	@Override
	public String getNamespace() {
		return "drotr:messaging:extension";
	}

}
