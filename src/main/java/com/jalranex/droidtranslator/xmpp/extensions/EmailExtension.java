/*
 * Holds one email address, set after construction, and renders it as an EMAIL/USERID fragment
 * under the element name vCard in the vcard-temp namespace.
 */
package com.jalranex.droidtranslator.xmpp.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class EmailExtension implements ExtensionElement {
	private static final String NAMESPACE = "vcard-temp";
	private static final String ELEMENT = "vCard";
	private String mEmail;

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		// Only the EMAIL child is produced, with no vCard tags around it; the address is
		// XML-escaped here, when rendering, not when it is set.
		return "<EMAIL><USERID>" + StringUtils.escapeForXml(mEmail) + "</USERID></EMAIL>";
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String paramEmail) {
		mEmail = paramEmail;
	}
}
