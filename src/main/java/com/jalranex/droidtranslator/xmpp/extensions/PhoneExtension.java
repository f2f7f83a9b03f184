/*
 * Holds one phone number, set after construction, and renders it as a TEL fragment marked HOME and
 * VOICE, under the element name vCard in the vcard-temp namespace.
 */
package com.jalranex.droidtranslator.xmpp.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class PhoneExtension implements ExtensionElement {

	private static final String NAMESPACE = "vcard-temp";
	private static final String ELEMENT = "vCard";
	
	private String phoneNumber;
	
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
		// The number is XML-escaped when rendering, and the trailing newline is part of the
		// returned string.
		return "<TEL><HOME/><VOICE/><NUMBER>" + StringUtils.escapeForXml(phoneNumber) + "</NUMBER></TEL>\n";
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
