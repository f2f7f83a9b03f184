/*
 * Writes the share-contact element: an optional id followed by repeated email and phone children.
 * SendContactProvider reads it back in the same order.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A shared contact card. The contact's name travels as the message body; this element carries
 * the contact's id (avatar_id), its emails and its phone numbers, in the share_contact push's
 * terms.
 */
public class SendContactExtension implements ExtensionElement {

	public static final String NAMESPACE = "drotr:extensions:share-contact";
	public static final String ELEMENT = "x";

	/**
	 * Written and read under the element name avatar_id.
	 */
	private final String avatarJid;
	private final List<String> emails;
	private final List<String> tels;

	/**
	 * The lists are stored as passed in, so changes the caller makes afterwards show up in the
	 * getters and in toXML.
	 */
	public SendContactExtension(String avatarJid, List<String> emails, List<String> tels) {
		this.avatarJid = avatarJid;
		this.emails = emails;
		this.tels = tels;
	}

	public String getAvatarJid() {
		return avatarJid;
	}

	public List<String> getEmails() {
		return emails;
	}

	public List<String> getTels() {
		return tels;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder result = new StringBuilder("");
		result.append("<").append(ELEMENT);
		result.append(" xmlns='").append(NAMESPACE).append("'>");
		// A null or empty id is left out, and the provider then returns null for it.
		if (avatarJid != null && !avatarJid.isEmpty()) {
			result.append("<avatar_id>").append(StringUtils.escapeForXml(avatarJid)).append("</avatar_id>");
		}
		// A null list writes no elements. The provider then returns an empty list, not null, so a
		// null list does not come back as null.
		if (emails != null) {
			for (String email : emails) {
				result.append("<email>").append(StringUtils.escapeForXml(email)).append("</email>");
			}
		}
		if (tels != null) {
			// Each number becomes a phone element in list order; escapeForXml keeps characters
			// such as & or < from breaking the element.
			for (String tel : tels) {
				result.append("<phone>").append(StringUtils.escapeForXml(tel)).append("</phone>");
			}
		}
		// The element is always closed with a full end tag, even when it has no children.
		result.append("</").append(ELEMENT).append(">");
		return result.toString();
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
