/*
 * Describes one user and that user's affiliation as an x element in the
 * urn:xmpp:muclight:0#affiliations namespace, with at most one user child.
 * MessagingRoomUserActionExtensionsProvider reads the same user element back.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class MessagingRoomUserActionExtensions implements ExtensionElement {
	
	public static final String NAMESPACE = "urn:xmpp:muclight:0#affiliations";
	public static final String ELEMENT = "x";

	private final String affiliation;
	private final String userJid;

	public MessagingRoomUserActionExtensions(String affiliation, String userJid) {
		this.affiliation = affiliation;
		this.userJid = userJid;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public String getUserJid() {
		return userJid;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder result = new StringBuilder("");
		result.append("<").append(ELEMENT);
		result.append(" xmlns='").append(NAMESPACE).append("'>");
		// Whether the user child is written depends only on userJid. With a null or empty JID the
		// output is the bare <x xmlns='urn:xmpp:muclight:0#affiliations'></x>, whatever the
		// affiliation.
		if(userJid != null && !userJid.isEmpty()) {
			result.append("<user affiliation ='");
			// The affiliation becomes the attribute and the JID the element text, as in <user
			// affiliation ='member'>a@b</user>.
			result.append(StringUtils.escapeForXml(affiliation));
			result.append("'>");
			result.append(StringUtils.escapeForXml(userJid));
			result.append("</user>");
		}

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
