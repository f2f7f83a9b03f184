/*
 * Builds the self-closing hold element that is attached to a stanza; CallHoldExtensionProvider
 * reads its attributes back.
 */
package com.jalranex.droidtranslator.xmpp.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tells the peer that the call with the given id was put on hold or taken off hold.
 */
public class CallHoldExtension implements ExtensionElement {
	public static final String NAMESPACE = "drotr:calling:extension:hold";
	public static final String ELEMENT = "x";

	private final String callUUID;
	private final boolean hold;

	public CallHoldExtension(String callUUID, boolean hold) {
		this.callUUID = callUUID;
		this.hold = hold;
	}

	public String getCallUUID() {
		return callUUID;
	}

	public boolean isHold() {
		return hold;
	}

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
		StringBuilder result = new StringBuilder("");
		result.append("<").append(ELEMENT);
		result.append(" xmlns='").append(NAMESPACE).append("'");
		// A null id leaves out the call attribute, and the provider then reads it as null.
		// Escaping keeps quotes in the id from ending the single-quoted attribute early.
		if (callUUID != null) {
			result.append(" call='").append(StringUtils.escapeForXml(callUUID)).append("'");
		}
		// Written as "true" or "false", which Boolean.parseBoolean on the reading side turns back
		// into the same value.
		result.append(" hold='").append(hold).append("'");
		result.append("/>");
		return result.toString();
	}
}
