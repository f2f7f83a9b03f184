/*
 * Carries an optional end date and renders it as an empty x element in the
 * drotr:extensions:autoresponder namespace. The end date becomes an escaped end_date attribute,
 * and AutoReplyExtensionProvider reads that attribute back into a new instance.
 */
package com.jalranex.droidtranslator.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class AutoReplyExtension implements PacketExtension {
	
	public static final String NAMESPACE = "drotr:extensions:autoresponder";
	
	public static final String ID = "autoresponder";
	public static final String ELEMENT = "x";

	private final String endDate;
	
	public AutoReplyExtension(String endDate) {
		this.endDate = endDate;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder result = new StringBuilder("");
		result.append("<").append(ELEMENT);
		result.append(" xmlns=\"").append(NAMESPACE).append("\"");
		// A null or empty end date leaves the attribute out, giving <x
		// xmlns="drotr:extensions:autoresponder" />.
		if(endDate != null && !endDate.isEmpty())
			result.append(" end_date=\"").append(StringUtils.escapeForXml(endDate)).append("\"");
		result.append(" />");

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

	public String getEndDate() {
		return this.endDate;
	}

}
